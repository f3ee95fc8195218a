/*
 * Launches the app as a user would, from the splash screen to the main screen, and records the
 * result. It grants storage access if the splash asks for it, then follows the splash to the
 * activity it starts. It opens MainActivity with that intent, prints every visible text on the
 * screen, and saves a PNG drawing of it.
 */
package com.braverex.vidmedia

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.braverex.vidmedia.activity.MainActivity
import com.braverex.vidmedia.activity.SplashActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs the app from its launcher in Robolectric, grants the storage permission as a
 * user would, prints the main screen's entries and writes target/main-screen.png.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Runs posted work, such as the splash's permission request.
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(splash).lastRequestedPermission
        // The request is null if the splash asked for nothing, and then the grant is skipped.
        if (request != null) {
            shadowOf(splash.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
            // Robolectric records permission requests but never answers them, so the result is
            // passed to the activity here.
            splash.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_GRANTED)
            )
        }
        // Moves the looper clock on by one second, so posts delayed up to that long run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val next = shadowOf(splash).nextStartedActivity
        check(next.component?.className == MainActivity::class.java.name) { "Splash opened $next" }

        // Reusing the splash's intent keeps any extras it set.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val root = main.window.decorView
        println("Main screen of Vid Media:")
        labels(root).forEach { println("  $it") }

        // At xhdpi one dp is two pixels, so a view filling the 360 by 640 dp screen is 720 by 1280
        // pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // This path is relative to the working directory. If target does not exist, outputStream
        // throws FileNotFoundException.
        val png = File("target/main-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }

    /**
     * Walks the tree depth-first in child order. Only a TextView's own visibility is checked, so
     * the children of a hidden group are still read.
     */
    private fun labels(view: View): List<String> = when {
        view is TextView && view.visibility == View.VISIBLE -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { labels(view.getChildAt(it)) }
        else -> emptyList()
    }
}
