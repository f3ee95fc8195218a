package com.braverex.vidmedia

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import com.braverex.vidmedia.activity.ChingariActivity
import com.braverex.vidmedia.activity.FacebookActivity
import com.braverex.vidmedia.activity.JoshActivity
import com.braverex.vidmedia.activity.RoposoActivity
import com.braverex.vidmedia.activity.ShareChatActivity
import com.braverex.vidmedia.activity.SplashActivity
import com.braverex.vidmedia.activity.TwitterActivity
import com.braverex.vidmedia.fragment.LinkHome
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The Home tab of the six link apps: a link to a page naming an og:video downloads that video. */
@RunWith(RobolectricTestRunner::class)
class LinkDownloadTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val downloads get() = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

    private class LinkApp(val screen: Class<out Activity>, val folder: String, val page: String, val meta: String)

    private val apps = listOf(
        LinkApp(FacebookActivity::class.java, "Facebook", "/facebook.com/watch/1", "og:video"),
        LinkApp(TwitterActivity::class.java, "Twitter", "/twitter.com/u/status/1", "og:video"),
        LinkApp(ShareChatActivity::class.java, "ShareChat", "/sharechat/v1", "og:video:secure_url"),
        LinkApp(ChingariActivity::class.java, "Chingari", "/chingari/v1", "og:video"),
        LinkApp(RoposoActivity::class.java, "Roposo", "/roposo/v1", "og:video"),
        LinkApp(JoshActivity::class.java, "Josh", "/josh/v1", "og:video"),
    )

    private fun page(meta: String) = "<html><head><title>v</title>$meta</head><body>video</body></html>"

    /** Starts [screen] (by default with an empty "url" extra) and returns its Home tab's view. */
    private fun home(screen: Class<out Activity>, intent: Intent = Intent(app, screen).putExtra("url", "")): View {
        val activity = Robolectric.buildActivity(screen, intent).setup().get() as FragmentActivity
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.fragments.filterIsInstance<LinkHome>().single().requireView()
    }

    private fun View.field() = findViewById<EditText>(R.id.enter_url)
    private fun View.download(link: String) {
        field().setText(link)
        findViewById<View>(R.id.download_button).performClick()
    }

    @Test
    fun eachAppDownloadsTheVideoItsLinkedPageNames() {
        val pages = mutableMapOf<String, String>()
        val live = serve(pages) // answers from pages, filled once the port is known
        apps.forEach {
            val video = live.url("/media/${it.folder.lowercase()}.mp4")
            pages[it.page] = page("<meta property=\"${it.meta}\" content=\"$video\">")
        }
        try {
            for (a in apps) {
                val video = live.url("/media/${a.folder.lowercase()}.mp4")
                val before = downloads.requestCount
                val view = home(a.screen)
                view.download(live.url(a.page))
                idleUntil { downloads.requestCount > before }
                assertEquals(a.folder, before + 1, downloads.requestCount)
                val request = shadowOf(downloads.getRequest(before.toLong())) // ids count from 0
                assertEquals(a.folder, video, request.uri.toString())
                val dest = request.destination.path!!
                assertTrue("${a.folder}: $dest", dest.endsWith("/Download/Vid Media/${a.folder}/${a.folder.lowercase()}.mp4"))
                assertEquals(a.folder, "", view.field().text.toString())
                assertEquals(app.getString(R.string.download_started), ShadowToast.getTextOfLatestToast())
            }
        } finally {
            live.stop(0)
        }
    }

    @Test
    fun sharedLinkOpensItsAppPrefilledAndPasteFillsTheField() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        mapOf(
            "https://twitter.com/someone/status/42" to TwitterActivity::class.java,
            "Watch https://sharechat.com/video/abc" to ShareChatActivity::class.java,
        ).forEach { (link, screen) ->
            val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
            val splash = Robolectric.buildActivity(SplashActivity::class.java, share).setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val next = shadowOf(splash).nextStartedActivity
            assertEquals(link, screen.name, next?.component?.className)
            assertEquals(link, home(screen, next).field().text.toString())
        }

        val empty = home(JoshActivity::class.java, Intent(app, JoshActivity::class.java)) // no extra
        assertEquals("", empty.field().text.toString())
        val clip = "https://share.myjosh.in/webview/v/7"
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("link", clip))
        empty.findViewById<View>(R.id.paste_button).performClick()
        assertEquals(clip, empty.field().text.toString())
    }

    @Test
    fun badInputGivesItsMessageAndNoDownload() {
        val server = serve(mapOf("/josh/plain" to page("<meta property=\"og:title\" content=\"no video\">")))
        try {
            val view = home(JoshActivity::class.java)
            fun toastAfter(link: String): String? {
                view.download(link)
                shadowOf(Looper.getMainLooper()).idle()
                return ShadowToast.getTextOfLatestToast()
            }
            assertEquals(app.getString(R.string.no_url_entered), toastAfter(""))
            assertEquals(app.getString(R.string.invalid_url), toastAfter("https://twitter.com/u/status/1"))

            view.download(server.url("/josh/plain"))
            idleUntil { ShadowToast.getTextOfLatestToast()?.contains("No video") == true }
            assertEquals(app.getString(R.string.no_video_found), ShadowToast.getTextOfLatestToast())

            shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
            assertEquals(app.getString(R.string.no_internet), toastAfter(server.url("/josh/plain")))
            assertEquals(0, downloads.requestCount)
        } finally {
            server.stop(0)
        }
    }
}
