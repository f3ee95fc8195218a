/*
 * Loads the login page in a WebView with JavaScript and DOM storage enabled. After each finished
 * page, it reads the cookies for the www host and parses them into name/value pairs. The first
 * time a non-empty sessionid shows up, it writes the raw cookie string, the three parsed values
 * and the login flag, then finishes. Later page loads are ignored through the loggedIn flag.
 */
package com.braverex.vidmedia.login

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.braverex.vidmedia.accessory.AppPrefs
import com.braverex.vidmedia.accessory.Constants

/**
 * Instagram sign-in in a WebView. Once a page finishes with a sessionid cookie, the session is
 * stored in AppPrefs and the screen finishes with RESULT_OK.
 */
class InstaLogin : AppCompatActivity() {
    private lateinit var webView: WebView
    /**
     * Guards against a later onPageFinished repeating the writes and the finish call.
     */
    private var loggedIn = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                checkLogin()
            }
        }
        setContentView(webView)
        webView.loadUrl(LOGIN_URL)
    }

    private fun checkLogin() {
        if (loggedIn) return
        // No cookies yet means the user has not signed in. The next page load checks again.
        val cookies = CookieManager.getInstance().getCookie(COOKIE_URL) ?: return
        val values = parseCookies(cookies)
        // A csrftoken alone is not enough. Only a sessionid ends the login.
        if (values["sessionid"].isNullOrEmpty()) return
        loggedIn = true
        val appPrefs = AppPrefs.getInstance(this)
        appPrefs.putString(Constants.COOKIES, cookies)
        // A missing value is stored as an empty string.
        appPrefs.putString(Constants.CSRF, values["csrftoken"] ?: "")
        appPrefs.putString(Constants.SESSION_ID, values["sessionid"] ?: "")
        appPrefs.putString(Constants.USERID, values["ds_user_id"] ?: "")
        appPrefs.putBoolean(Constants.IS_INSTA_LOGIN, true)
        setResult(RESULT_OK)
        finish()
    }

    /** Splits "a=1; b=2" into its name/value pairs. */
    private fun parseCookies(cookies: String): Map<String, String> {
        val map = HashMap<String, String>()
        for (part in cookies.split(";")) {
            val pair = part.trim()
            val eq = pair.indexOf('=')
            // Parts with no '=' or with an empty name are skipped, and only the first '=' splits.
            // So "a=1; b; x=y=z" gives a to 1 and x to y=z.
            if (eq > 0) {
                map[pair.substring(0, eq).trim()] = pair.substring(eq + 1).trim()
            }
        }
        return map
    }

    companion object {
        private const val LOGIN_URL = "https://www.instagram.com/accounts/login/"
        private const val COOKIE_URL = "https://www.instagram.com"
    }
}
