/*
 * Shows a web page in a WebView under a toolbar with up navigation. A SwipeRefreshLayout serves as
 * both loading spinner and retry gesture. onCreate shows the spinner and calls openPage at once.
 * If the connectivity check fails, swiping is enabled so the user can pull to call openPage again.
 * Once a load starts, swiping is turned off.
 */
package com.braverex.vidmedia.activity

import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.MaterialToolbar
import com.braverex.vidmedia.R
import com.braverex.vidmedia.accessory.AppKit

class PrivacyPolicy : AppCompatActivity() {
    private lateinit var webView: WebView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)

        /**
         * Initializing Topbar & Enable Back Navigation
         *
         */
        val toolbar: MaterialToolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        webView = findViewById(R.id.privacy_policy)
        swipeRefreshLayout = findViewById(R.id.refresh)

        // The spinner stays visible until openPage clears it, which it does in both branches.
        swipeRefreshLayout.isRefreshing = true

        swipeRefreshLayout.setOnRefreshListener {
            openPage()
        }

        openPage()
    }

    /**
     * Back Button Navigation
     *
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // For the toolbar's up item the WebView is destroyed before leaving, and super still
        // receives every item.
        if (item.itemId == android.R.id.home) {
            webView.destroy()
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Open Webpage of
     * VidMedia Privacy Policy
     *
     */
    private fun openPage() {
        if (AppKit.isInternetConnected(this)) {
            swipeRefreshLayout.isEnabled = false
            webView.settings.javaScriptEnabled = true
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to a browser.
            webView.webViewClient = WebViewClient()
            webView.loadUrl("https://policy.example/p/privacy-policy.html")
            // The spinner is cleared right after loadUrl is called, not when the page finishes
            // loading.
            swipeRefreshLayout.isRefreshing = false
        } else {
            swipeRefreshLayout.isEnabled = true
            swipeRefreshLayout.isRefreshing = false
            Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show()
        }
    }
}
