package com.braverex.vidmedia

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.braverex.vidmedia.activity.FacebookActivity
import com.braverex.vidmedia.activity.InstagramActivity
import com.braverex.vidmedia.activity.JoshActivity
import com.braverex.vidmedia.activity.MainActivity
import com.braverex.vidmedia.activity.SplashActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())

    private fun splash(intent: Intent? = null): SplashActivity {
        val activity = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        looper.idle()
        return activity
    }

    @Test
    fun grantedPermissionOpensMainScreenAfterOneSecond() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val activity = splash()
        looper.idleFor(Duration.ofMillis(900))
        assertNull(shadowOf(activity).nextStartedActivity)
        looper.idleFor(Duration.ofMillis(100))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun refusedPermissionShowsErrorAndCloses() {
        val activity = splash()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        assertEquals(app.getString(R.string.perm_error), ShadowToast.getTextOfLatestToast())
        looper.idleFor(Duration.ofSeconds(1))
        assertTrue(activity.isFinishing)
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).nextStartedActivity.action)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun sharedLinkOpensItsScreenInOrder() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val routes = mapOf(
            "https://www.facebook.com/watch/?v=1" to FacebookActivity::class.java,
            "https://www.instagram.com/p/abc/" to InstagramActivity::class.java,
            "https://share.myjosh.in/video/1" to JoshActivity::class.java,
            "https://www.facebook.com/josh/videos/2" to FacebookActivity::class.java
        )
        for ((link, screen) in routes) {
            val activity = splash(share(link))
            looper.idleFor(Duration.ofSeconds(1))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(link, screen.name, started.component?.className)
            assertEquals(link, started.getStringExtra("url"))
        }

        val other = splash(share("just some text"))
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals("Not Supported URL", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(other).nextStartedActivity)
        assertTrue(other.isFinishing)
    }

    private fun share(text: String) =
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
}
