/*
 * Robolectric tests that run the Instagram screens against a local HTTP server. The map pages
 * links request paths to JSON bodies, and a few tests add their own handler to inspect headers or
 * count requests. Each test writes the login state into AppPrefs or goes through InstaLogin, then
 * drives the views by clicks, swipes and menu items. It checks toasts, started activities and the
 * requests queued in the shadow DownloadManager. Work on background threads is awaited by waitFor,
 * which keeps idling the main looper until a condition holds.
 */
package com.braverex.vidmedia

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.braverex.vidmedia.accessory.AppPrefs
import com.braverex.vidmedia.activity.InstagramActivity
import com.braverex.vidmedia.adapter.InstaUserAdapter
import com.braverex.vidmedia.api.APITools
import com.braverex.vidmedia.login.InstaLogin
import com.braverex.vidmedia.storyfragment.InstaStory
import com.sun.net.httpserver.HttpServer
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The Instagram screen: login, post downloads, input errors, stories and log out. */
@RunWith(RobolectricTestRunner::class)
class InstagramTest {
    /**
     * Maps path plus query to a response body. Tests fill it before starting the screen that will
     * request it.
     */
    private val pages = mutableMapOf<String, String>()
    private lateinit var server: HttpServer
    private lateinit var oldBase: String

    @Before
    fun setUp() {
        server = serve(pages)
        // APITools rebuilds its shared instance when baseUrl changes, so pointing it at the local
        // server redirects every API call. tearDown restores the old value.
        oldBase = APITools.baseUrl
        APITools.baseUrl = server.url("/")
    }

    @After
    fun tearDown() {
        APITools.baseUrl = oldBase
        // A delay of 0 does not wait for open exchanges to finish.
        server.stop(0)
    }

    @Test
    fun loginStoresSessionAndHidesLoginButton() {
        val c = start()
        val a = c.get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.login_button).visibility)
        // Before login, a download must be refused with login_first and queue nothing.
        download(a, "instagram.com/p/abc/")
        assertEquals(a.getString(R.string.login_first), ShadowToast.getTextOfLatestToast())
        assertEquals(0, downloads(a).size)

        a.findViewById<View>(R.id.login_button).performClick()
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(InstaLogin::class.java.name, started.intent.component?.className)
        val login = Robolectric.buildActivity(InstaLogin::class.java, started.intent).setup().get()
        val web = login.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        val cookies = CookieManager.getInstance()
        // A csrftoken without a sessionid must not end the login.
        cookies.setCookie("https://www.instagram.com", "csrftoken=C1")
        shadowOf(web).webViewClient.onPageFinished(web, "https://www.instagram.com/accounts/login/")
        assertFalse("no session yet", login.isFinishing)
        // Adding sessionid and ds_user_id lets the next finished page complete the login with
        // RESULT_OK.
        cookies.setCookie("https://www.instagram.com", "sessionid=S1")
        cookies.setCookie("https://www.instagram.com", "ds_user_id=42")
        shadowOf(web).webViewClient.onPageFinished(web, "https://www.instagram.com/")
        assertTrue(login.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        val prefs = AppPrefs(a)
        // The stored values come from the parsed cookies: S1, 42 and C1.
        assertEquals("S1", prefs.getString("session_id"))
        assertEquals("42", prefs.getString("user_id"))
        assertEquals("C1", prefs.getString("csrf"))
        assertTrue(prefs.getBoolean("isInstaLoggedIn"))

        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null)
        // The result is delivered and the screen paused and resumed before it must hide the login
        // button and the info text.
        c.pause().resume()
        idle()
        assertEquals(View.GONE, a.findViewById<View>(R.id.login_button).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.info_text).visibility)
    }

    @Test
    fun postsDownloadEachMediaIntoInstagramFolder() {
        loggedIn()
        // Post b answers in the items form with one video. Post c is a sidecar with an image child
        // and a video child.
        pages["/instagram.com/p/b/?__a=1"] =
            """{"items":[{"media_type":2,"video_versions":[{"url":"${server.url("/b.mp4")}"}]}]}"""
        pages["/instagram.com/p/c/?__a=1"] = """{"graphql":{"shortcode_media":{"edge_sidecar_to_children":
            {"edges":[{"node":{"is_video":false,"display_resources":[{"src":"${server.url("/small.jpg")}"},
            {"src":"${server.url("/c.jpg")}"}]}},{"node":{"is_video":true,"video_url":"${server.url("/d.mp4")}"}}]}}}}"""
        // Post a is an image in the items form, served by its own handler so the request's Cookie
        // header can be captured.
        val image = """{"items":[{"media_type":1,"image_versions2":{"candidates":[{"url":"${server.url("/a.jpg")}"}]}}]}"""
        var cookie: String? = null
        server.createContext("/instagram.com/p/a/") { ex ->
            cookie = ex.requestHeaders.getFirst("Cookie")
            val bytes = image.toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        val a = start().get()
        // Totals are cumulative: a adds one file, b one more to reach 2, and c two more to reach
        // 4. Each wait therefore confirms that post's files were queued.
        for ((post, total) in listOf("a" to 1, "b" to 2, "c" to 4)) {
            download(a, "instagram.com/p/$post/")
            waitFor { downloads(a).size >= total }
        }
        idle()
        val got = downloads(a)
        // For the sidecar image, the last display resource, c.jpg, is taken over small.jpg, and
        // files queue in link order.
        assertEquals(listOf("a.jpg", "b.mp4", "c.jpg", "d.mp4").map { server.url("/$it") },
            got.map { shadowOf(it).uri.toString() })
        for ((request, name) in got.zip(listOf("a.jpg", "b.mp4", "c.jpg", "d.mp4"))) {
            val path = shadowOf(request).destination.path!!
            assertTrue(path, path.endsWith("/Download/Vid Media/Instagram/$name"))
        }
        // The cookie sent is built from the stored user id and session id in this order, without
        // the csrf value.
        assertEquals("ds_user_id=42; sessionid=S1", cookie)
        // A successful download clears the link field.
        assertEquals("", a.findViewById<EditText>(R.id.enter_url).text.toString())
    }

    @Test
    fun badInputAndOfflineShowErrorsWithoutDownloading() {
        loggedIn()
        val a = start().get()
        download(a, "")
        assertEquals(a.getString(R.string.no_url_entered), ShadowToast.getTextOfLatestToast())
        // notinstagram.com contains instagram.com as text yet must still be rejected. This
        // screen's link check is therefore stricter than a substring test.
        for (link in listOf("https://example.com/p/x", "https://notinstagram.com/p/x")) {
            // Resetting makes each assertion see only the toast for its own link.
            ShadowToast.reset()
            download(a, link)
            assertEquals(link, a.getString(R.string.invalid_url), ShadowToast.getTextOfLatestToast())
        }
        val cm = a.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The input checks above ran online. Going offline now must give no_internet for an
        // otherwise valid link.
        shadowOf(cm).setActiveNetworkInfo(null)
        download(a, "instagram.com/p/abc/")
        assertEquals(a.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())
        idle()
        assertEquals(0, downloads(a).size)
    }

    @Test
    fun storiesListUsersAndOpenTheirItems() {
        loggedIn()
        val pic = server.url("/p.jpg")
        pages["/api/v1/feed/reels_tray/"] = """{"tray":[
            {"media_count":2,"user":{"pk":11,"username":"ann","full_name":"Ann A","profile_pic_url":"$pic"}},
            {"media_count":1,"user":{"pk":22,"username":"bob","full_name":"Bob B","profile_pic_url":"$pic"}}]}"""
        pages["/api/v1/users/22/full_detail_info"] = """{"reel_feed":{"items":[
            {"media_type":1,"image_versions2":{"candidates":[{"url":"$pic"}]}},
            {"media_type":2,"video_versions":[{"url":"${server.url("/v.mp4")}"}],
             "image_versions2":{"candidates":[{"url":"$pic"}]}}]}}"""
        val a = start().get()
        storyTab(a)
        val users = a.findViewById<RecyclerView>(R.id.stories)
        waitFor { users.adapter?.itemCount == 2 && users.visibility == View.VISIBLE }
        // Row 1 is the second tray entry, pk 22, so the started intent must carry its full name
        // and the pk as a string.
        holder(users, 1).itemView.findViewById<View>(R.id.user).performClick()
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(InstaStory::class.java.name, intent.component?.className)
        assertEquals("Bob B", intent.getStringExtra("name"))
        assertEquals("22", intent.getStringExtra("userid"))

        val story = Robolectric.buildActivity(InstaStory::class.java, intent).setup().get()
        val items = story.findViewById<RecyclerView>(R.id.insta_stories)
        waitFor { items.adapter?.itemCount == 2 && items.visibility == View.VISIBLE }
        // Item 1 has media_type 2, so its preview must show the video view and hide the image
        // view. Item 0, media_type 1, is the reverse.
        holder(items, 1).itemView.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.story_preview_video).visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.story_preview_image).visibility)
        dialog.findViewById<View>(R.id.close).performClick()
        assertFalse(dialog.isShowing)
        holder(items, 0).itemView.performClick()
        // The same dialog object is reused for the next preview, so its isShowing turns true
        // again.
        assertTrue(dialog.isShowing)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.story_preview_video).visibility)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.story_preview_image).visibility)
        dialog.dismiss()

        val first = items.adapter
        story.findViewById<SwipeRefreshLayout>(R.id.refresh).swipe()
        // A pull must reload by installing a new adapter, compared by identity, with the same two
        // items.
        waitFor { items.adapter !== first && items.visibility == View.VISIBLE }
        assertEquals(2, items.adapter?.itemCount)
    }

    @Test
    fun storySaveButtonDownloadsItsImageOrVideoIntoInstagramFolder() {
        loggedIn()
        // The image URL carries a query, yet the saved name checked below is i.jpg, so the query
        // must not reach the file name. The first candidate, not small.jpg, is the one downloaded.
        val image = server.url("/s/i.jpg?e=1")
        val video = server.url("/s/v.mp4")
        pages["/api/v1/users/22/full_detail_info"] = """{"reel_feed":{"items":[
            {"media_type":1,"image_versions2":{"candidates":[{"url":"$image"},{"url":"${server.url("/s/small.jpg")}"}]}},
            {"media_type":2,"video_versions":[{"url":"$video"}],"image_versions2":{"candidates":[{"url":"$image"}]}}]}}"""
        val intent = Intent(RuntimeEnvironment.getApplication(), InstaStory::class.java)
            .putExtra("name", "Bob B").putExtra("userid", "22")
        val story = Robolectric.buildActivity(InstaStory::class.java, intent).setup().get()
        val items = story.findViewById<RecyclerView>(R.id.insta_stories)
        waitFor { items.adapter?.itemCount == 2 }
        // Both save buttons are clicked in position order, which sets the order of the queued
        // requests checked below.
        for (i in 0..1) holder(items, i).itemView.findViewById<View>(R.id.download_story).performClick()
        assertEquals(story.getString(R.string.download_started), ShadowToast.getTextOfLatestToast())
        val got = downloads(story)
        assertEquals(listOf(image, video), got.map { shadowOf(it).uri.toString() })
        assertEquals(listOf("Instagram/i.jpg", "Instagram/v.mp4"),
            got.map { shadowOf(it).destination.path!!.substringAfter("/Download/Vid Media/") })
    }

    @Test
    fun storyTabPullFollowsSignInAndLogOut() {
        // Counts tray requests, so the test can prove when a refresh reaches the server and when
        // it does not.
        val trayRequests = AtomicInteger()
        server.createContext("/api/v1/feed/reels_tray/") { ex ->
            trayRequests.incrementAndGet()
            val bytes = """{"tray":[{"media_count":1,"user":{"pk":1,"username":"a","full_name":"A"}}]}""".toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        val a = start().get()
        storyTab(a)
        val list = a.findViewById<RecyclerView>(R.id.stories)
        // The list sits two levels inside the SwipeRefreshLayout that owns the spinner.
        val refresh = list.parent.parent as SwipeRefreshLayout
        val loginButton = a.findViewById<View>(R.id.login)
        loginButton.performClick()
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(InstaLogin::class.java.name, started.intent.component?.className)
        // The login state is written before the result is delivered, in the form InstaLogin stores
        // it.
        loggedIn()
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null)
        // Returning with RESULT_OK must fetch the tray exactly once.
        waitFor { list.adapter?.itemCount == 1 && trayRequests.get() == 1 }
        refresh.swipe()
        waitFor { trayRequests.get() == 2 && !refresh.isRefreshing && list.visibility == View.VISIBLE }

        shadowOf(a).clickMenuItem(R.id.log_out_op)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertTrue(AppPrefs(a).getBoolean("isInstaLoggedIn"))
        shadowOf(a).clickMenuItem(R.id.log_out_op)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val prefs = AppPrefs(a)
        assertFalse(prefs.getBoolean("isInstaLoggedIn"))
        assertEquals("", prefs.getString("session_id"))
        assertEquals("", prefs.getString("user_id"))
        assertEquals(View.VISIBLE, loginButton.visibility)
        assertEquals(View.GONE, list.visibility)
        refresh.swipe()
        // The pause gives any background tray request time to reach the server. The unchanged
        // count of 2 then shows that a pull after logout makes no request.
        Thread.sleep(300)
        idle()
        assertFalse(refresh.isRefreshing)
        assertEquals(2, trayRequests.get())
    }

    @Test
    fun badTrayStopsSpinnerAndEntriesWithoutUserOrNameAreLeftOut() {
        loggedIn()
        // An empty object has no tray. That must be reported as a load error, and the spinner must
        // still stop.
        pages["/api/v1/feed/reels_tray/"] = "{}"
        val a = start().get()
        storyTab(a)
        val list = a.findViewById<RecyclerView>(R.id.stories)
        val refresh = list.parent.parent as SwipeRefreshLayout
        waitFor { ShadowToast.getTextOfLatestToast() == "Error While Loading Stories" }
        assertFalse(refresh.isRefreshing)

        pages["/api/v1/feed/reels_tray/"] = """{"tray":[{"media_count":1},
            {"media_count":1,"user":{"pk":3,"username":"c"}},
            {"media_count":2,"user":{"pk":4,"username":"d","full_name":"D"}},
            {"media_count":0,"user":{"pk":5,"username":"e","full_name":"E"}}]}"""
        refresh.swipe()
        // Of the four entries, the one with no user and the one with no full_name are dropped.
        // That leaves D with 2 items and E with 0, hence a count of 2.
        waitFor { list.adapter?.itemCount == 2 && !refresh.isRefreshing }
        val row = holder(list, 0) as InstaUserAdapter.ViewHolder
        row.user.performClick()
        assertEquals("D", shadowOf(a).nextStartedActivity.getStringExtra("name"))
        // The row recycled for the tray without media keeps nothing of the previous account.
        (list.adapter as InstaUserAdapter).onBindViewHolder(row, 1)
        assertEquals("", row.realName.text.toString())
        assertEquals("", row.userName.text.toString())
        assertFalse(row.user.hasOnClickListeners())
    }

    @Test
    fun offlineStoriesShowNoInternetAndStopTheirSpinners() {
        loggedIn()
        val app = RuntimeEnvironment.getApplication()
        // Connectivity is cut before the screen starts, so both the story tab and the story screen
        // must fail at once.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        val a = start().get()
        storyTab(a)
        val refresh = a.findViewById<View>(R.id.stories).parent.parent as SwipeRefreshLayout
        waitFor { ShadowToast.getTextOfLatestToast() == a.getString(R.string.no_internet) }
        assertFalse(refresh.isRefreshing)

        ShadowToast.reset()
        val intent = Intent(app, InstaStory::class.java).putExtra("name", "Bob B").putExtra("userid", "22")
        val story = Robolectric.buildActivity(InstaStory::class.java, intent).setup().get()
        // The story screen toasts during setup, so no wait is needed.
        assertEquals(a.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())
        assertFalse(story.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing)
    }

    /**
     * Builds through resume and idles once, so tasks posted during startup run.
     */
    private fun start(): ActivityController<InstagramActivity> =
        Robolectric.buildActivity(InstagramActivity::class.java).setup().also { idle() }

    /** Stores the login as InstaLogin does. */
    private fun loggedIn() {
        val prefs = AppPrefs(RuntimeEnvironment.getApplication())
        prefs.putString("session_id", "S1")
        prefs.putString("user_id", "42")
        prefs.putString("csrf", "C1")
        prefs.putBoolean("isInstaLoggedIn", true)
    }

    private fun download(a: Activity, link: String) {
        a.findViewById<EditText>(R.id.enter_url).setText(link)
        a.findViewById<View>(R.id.download_button).performClick()
    }

    private fun downloads(a: Activity): List<DownloadManager.Request> {
        val dm = shadowOf(a.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // Reads every queued request by index, in the order the tests compare them.
        return (0 until dm.requestCount).map { dm.getRequest(it.toLong()) }
    }

    private fun storyTab(a: Activity) {
        // Page 1 of the pager is the story tab. Switching without smooth scroll avoids an
        // animation, and the wait lets the fragment create its list.
        a.findViewById<ViewPager2>(R.id.vid_media_pager).setCurrentItem(1, false)
        waitFor { a.findViewById<View>(R.id.stories) != null }
    }

    private fun holder(list: RecyclerView, position: Int): RecyclerView.ViewHolder {
        // findViewHolderForAdapterPosition only finds holders already laid out, so an unmeasured
        // list is first given an explicit 480 by 1600 layout.
        if (list.findViewHolderForAdapterPosition(position) == null) {
            list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1600, MeasureSpec.EXACTLY))
            list.layout(0, 0, 480, 1600)
        }
        return list.findViewHolderForAdapterPosition(position)!!
    }

    /**
     * Runs main-looper tasks due within the next 100 ms, including delayed ones.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Each check idles the looper first, so results posted from background threads are delivered
     * before done is asked.
     */
    private fun waitFor(done: () -> Boolean) = idleUntil { idle(); done() }
}
