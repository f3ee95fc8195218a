/*
 * Robolectric tests for the Saved tab of every platform screen, run against real files in the
 * emulated external storage. Each test writes files first, then opens a screen through savedTab,
 * which switches the pager to its last page and keeps running the main looper until the Saved
 * fragment's list has an adapter. listed then reads the file names from that adapter in the order
 * it shows them. All tests use the same screens map of activity class to saved folder.
 * clearStorage runs after each test, so no test sees another test's files.
 */
package com.braverex.vidmedia

import android.os.Environment
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.braverex.vidmedia.accessory.Constants
import com.braverex.vidmedia.activity.BusinessActivity
import com.braverex.vidmedia.activity.ChingariActivity
import com.braverex.vidmedia.activity.FacebookActivity
import com.braverex.vidmedia.activity.InstagramActivity
import com.braverex.vidmedia.activity.JoshActivity
import com.braverex.vidmedia.activity.RoposoActivity
import com.braverex.vidmedia.activity.SavedViewActivity
import com.braverex.vidmedia.activity.ShareChatActivity
import com.braverex.vidmedia.activity.TwitterActivity
import com.braverex.vidmedia.activity.WhatsAppActivity
import com.braverex.vidmedia.adapter.SavedAdapter
import com.braverex.vidmedia.model.FilesModel
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SavedTabsTest {

    /** Robolectric hands the next test this external folder again while it exists. */
    @After
    fun clearStorage() {
        Environment.getExternalStorageDirectory().deleteRecursively()
    }

    /** Opens the screen's last tab, Saved, and waits for its list. */
    private fun savedTab(screen: Class<out AppCompatActivity>): Pair<AppCompatActivity, View> {
        // setup() takes the activity through create, start, resume and visible, so the pager and
        // its first fragments exist before the tab is switched.
        val activity = Robolectric.buildActivity(screen).setup().get()
        val pager = activity.findViewById<ViewPager2>(R.id.vid_media_pager)
        // The last page is itemCount - 1, so with three tabs this is index 2.
        pager.currentItem = pager.adapter!!.itemCount - 1
        var view: View? = null
        // The list is filled from a background thread. This loop keeps running the main looper
        // until the adapter is set, and fails after idleUntil's ten seconds.
        idleUntil {
            // The fragment is found by the suffix of its class name, and only the first match is
            // used.
            view = activity.supportFragmentManager.fragments.firstOrNull { it.javaClass.simpleName.endsWith("Saved") }?.view
            view?.findViewById<RecyclerView>(R.id.saved_recycler_view)?.adapter != null
        }
        // view is non-null here, because idleUntil only returns once its check, which needs the
        // view, has held.
        return activity to view!!
    }

    /**
     * The names come in adapter order. Any other adapter type throws a ClassCastException.
     */
    private fun listed(view: View) =
        (view.findViewById<RecyclerView>(R.id.saved_recycler_view).adapter as SavedAdapter).arrayList.map { it.name }

    /**
     * mapOf keeps insertion order, so the nine screens are checked in the listed order.
     */
    private val screens = mapOf(
        WhatsAppActivity::class.java to Constants.whatsAppSavedPath(),
        BusinessActivity::class.java to Constants.businessSavedPath(),
        InstagramActivity::class.java to Constants.instaSavedPath(),
        FacebookActivity::class.java to Constants.facebookSavedPath(),
        TwitterActivity::class.java to Constants.twitterSavedPath(),
        ShareChatActivity::class.java to Constants.shareChatSavedPath(),
        ChingariActivity::class.java to Constants.chingariSavedPath(),
        RoposoActivity::class.java to Constants.roposoSavedPath(),
        JoshActivity::class.java to Constants.joshSavedPath()
    )

    @Test
    fun savedTabsListTheirFolderNewestFirstAndPullAddsNewFilesOnce() {
        for ((screen, folder) in screens) {
            File(folder).mkdirs()
            // The files are written in the order 1000, 3000, 2000 ms. That is neither newest-first
            // nor oldest-first, so a list in creation order or name order would fail.
            listOf("old.jpg" to 1_000L, "new.mp4" to 3_000L, "mid.jpg" to 2_000L).forEach { (name, time) ->
                File(folder, name).apply { writeText(name) }.setLastModified(time)
            }
            // The screen opens after the files exist, so its first load must already see all
            // three.
            val (_, view) = savedTab(screen)
            // The screen's class name is the failure message, so the screen that broke is named.
            assertEquals(screen.simpleName, listOf("new.mp4", "mid.jpg", "old.jpg"), listed(view))
            assertEquals(View.GONE, view.findViewById<View>(R.id.empty_layout).visibility)

            // The old adapter's rows are emptied on the main thread; the reload fills a list of its own.
            val shown = (view.findViewById<RecyclerView>(R.id.saved_recycler_view).adapter as SavedAdapter).arrayList
            // At 4000 ms this file is newer than all the others, so it must come first.
            File(folder, "newest.jpg").apply { writeText("newest") }.setLastModified(4_000)
            val refresh = view.findViewById<SwipeRefreshLayout>(R.id.refresh)
            // swipe sets the refreshing flag and calls the screen's own listener.
            refresh.swipe()
            // The screen clears the flag when its reload is done, and this loop waits for that.
            idleUntil { !refresh.isRefreshing }
            // There are exactly four names, so the new file shows once and the old ones are not
            // added a second time.
            assertEquals(screen.simpleName, listOf("newest.jpg", "new.mp4", "mid.jpg", "old.jpg"), listed(view))
            // The list taken before the swipe is now empty. This proves the reload put in a new
            // list and did not append to the old one.
            assertEquals(emptyList<FilesModel>(), shown)
        }
    }

    /** A plain file where the folder belongs cannot be listed; the tab shows its empty message. */
    @Test
    fun unlistableFolderShowsEmptyLayout() {
        for ((screen, folder) in screens) {
            // Only the parent is made a folder. The saved path itself becomes a plain file.
            File(folder).parentFile!!.mkdirs()
            File(folder).writeText("not a folder")
            val (_, view) = savedTab(screen)
            assertEquals(screen.simpleName, View.VISIBLE, view.findViewById<View>(R.id.empty_layout).visibility)
            // The load must also clear the refresh indicator when it fails.
            assertEquals(false, view.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing)
        }
    }

    @Test
    fun emptyFolderShowsEmptyLayout() {
        // No files are written, and storage was cleared after earlier tests, so the Josh folder is
        // empty or missing.
        val (_, view) = savedTab(JoshActivity::class.java)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.empty_layout).visibility)
    }

    @Test
    fun tappingAnItemOpensTheViewerOnItEveryTime() {
        File(Constants.twitterSavedPath()).mkdirs()
        // a.jpg is newer, so it is listed first and b.jpg is at position 1.
        File(Constants.twitterSavedPath(), "a.jpg").apply { writeText("a") }.setLastModified(2_000)
        File(Constants.twitterSavedPath(), "b.jpg").apply { writeText("b") }.setLastModified(1_000)
        val (activity, view) = savedTab(TwitterActivity::class.java)
        val list = view.findViewById<RecyclerView>(R.id.saved_recycler_view)
        // A RecyclerView only creates view holders after measure and layout. Without them,
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        // More taps than the interstitial's count of four: with no ad loaded each one opens the viewer.
        repeat(6) {
            list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.saved_card).performClick()
            // nextStartedActivity removes the intent it returns, so each pass checks only its own
            // tap. A tap that starts nothing gives null and fails here.
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(SavedViewActivity::class.java.name, started.component?.className)
            assertEquals(1, started.getIntExtra("position", -1))
            @Suppress("UNCHECKED_CAST", "DEPRECATION")
            val files = started.getSerializableExtra("file_list") as ArrayList<FilesModel>
            // The viewer gets the whole list with the tapped file at the given index.
            assertEquals("b.jpg", files[1].name)
        }
    }
}
