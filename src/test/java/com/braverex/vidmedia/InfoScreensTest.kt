/*
 * Robolectric tests for the Feedback and privacy policy screens. Feedback must refuse to send
 * until both fields are filled, then offer an email chooser. The policy page must stay unloaded
 * while offline and load on a swipe once the network returns.
 */
package com.braverex.vidmedia

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.webkit.WebView
import android.widget.EditText
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.braverex.vidmedia.activity.FeedbackActivity
import com.braverex.vidmedia.activity.PrivacyPolicy
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class InfoScreensTest {

    @Test
    fun feedbackSendsAnEmailOnlyWithBothFields() {
        val activity = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        val subject = activity.findViewById<EditText>(R.id.subject)
        val message = activity.findViewById<EditText>(R.id.feedback)
        val send = activity.findViewById<android.view.View>(R.id.send_feedback)

        // Validation is checked one field at a time: the empty subject is reported before the
        // empty message.
        send.performClick()
        assertEquals("Subject Is Empty", ShadowToast.getTextOfLatestToast())
        subject.setText("Hello")
        send.performClick()
        assertEquals("Please Write The Feedback", ShadowToast.getTextOfLatestToast())
        // Neither rejected click may start an activity.
        assertNull(shadowOf(activity).nextStartedActivity)

        message.setText("Nice app")
        send.performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the email intent in EXTRA_INTENT. SENDTO with a bare mailto: URI
        // limits the choice to email apps.
        @Suppress("DEPRECATION")
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertEquals("mailto:", email.dataString)
        assertArrayEquals(arrayOf("support@feedback.example"), email.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("Hello", email.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Nice app", email.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun privacyPolicyLoadsOnlineAndRetriesBySwipeWhenOffline() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Kept so the test can restore connectivity after starting offline.
        val online = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val activity = Robolectric.buildActivity(PrivacyPolicy::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.privacy_policy)
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.refresh)
        // Being offline at creation must toast no_internet and leave the WebView with no load,
        // while the swipe stays enabled for a retry.
        assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(webView).lastLoadedUrl)
        assertTrue(swipe.isEnabled)

        shadowOf(connectivity).setActiveNetworkInfo(online)
        swipe.swipe()
        assertEquals("https://policy.example/p/privacy-policy.html", shadowOf(webView).lastLoadedUrl)
        // Once the page loads, the swipe is disabled.
        assertFalse(swipe.isEnabled)
    }
}
