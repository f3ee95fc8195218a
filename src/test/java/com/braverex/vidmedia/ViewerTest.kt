/*
 * Tests SavedViewActivity, the viewer opened from the Saved and Recent tabs, and the VideoPlayer
 * it starts. viewer builds the same intent the tabs build, with the file list, position 0, status
 * type and app type. Each test then clicks the viewer's buttons and checks the files on disk, the
 * toasts, the started intents and whether the activity finishes. file writes each file's name as
 * its content, so a read-back proves that bytes were copied or served.
 */
package com.braverex.vidmedia

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import com.braverex.vidmedia.accessory.Constants
import com.braverex.vidmedia.activity.SavedViewActivity
import com.braverex.vidmedia.activity.VideoPlayer
import com.braverex.vidmedia.model.FilesModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
class ViewerTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Missing parent folders are created, so a file can be put in any saved or recent path.
     */
    private fun file(folder: String, name: String) =
        File(folder, name).apply { parentFile!!.mkdirs(); writeText(name) }

    /** Opens the viewer as the Saved and Recent tabs do, on the first item. */
    private fun viewer(files: List<File>, statusType: String, appType: String? = null): SavedViewActivity {
        // Each FilesModel takes the name, path and lastModified of a real file. If appType is
        // omitted, the app_type extra is null.
        val intent = Intent(app, SavedViewActivity::class.java)
            .putExtra("file_list", ArrayList(files.map { FilesModel(it.name, it.path, it.lastModified()) }))
            .putExtra("position", 0)
            .putExtra("status_type", statusType)
            .putExtra("app_type", appType)
        return Robolectric.buildActivity(SavedViewActivity::class.java, intent).setup().get()
    }

    @Test
    fun savingARecentStatusCopiesItIntoTheSavedFolder() {
        val status = file(Constants.whatsAppRecentPath(), "s1.jpg")
        // A recent WhatsApp status makes save_or_delete act as save.
        val activity = viewer(listOf(status), "recent_status", "whatsapp")
        activity.findViewById<View>(R.id.save_or_delete).performClick()
        // The copy's content is the file name, so it was copied from the status file.
        assertEquals("s1.jpg", File(Constants.whatsAppSavedPath(), "s1.jpg").readText())
        assertEquals("Status Saved", ShadowToast.getTextOfLatestToast())
    }

    /**
     * One click opens the confirm dialog. The chosen button answers it, and idling runs any work
     * the answer posts.
     */
    private fun answerDelete(activity: SavedViewActivity, button: Int) {
        activity.findViewById<View>(R.id.save_or_delete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun deleteAsksThenRemovesTheFileAndPage() {
        val folder = Constants.instaSavedPath()
        val activity = viewer(listOf(file(folder, "a.jpg"), file(folder, "b.jpg")), "saved_status")
        val pager = activity.findViewById<ViewPager>(R.id.saved_view_pager)

        // Cancelling leaves the file in place.
        answerDelete(activity, AlertDialog.BUTTON_NEGATIVE)
        assertTrue(File(folder, "a.jpg").exists())

        // Confirming deletes the file shown and drops its page, so the page count goes from 2 to 1
        // and the viewer stays open.
        answerDelete(activity, AlertDialog.BUTTON_POSITIVE)
        assertFalse(File(folder, "a.jpg").exists())
        assertEquals(1, pager.adapter!!.count)
        assertEquals(app.getString(R.string.item_deleted), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        // Deleting the last page leaves nothing to show, so the viewer finishes.
        answerDelete(activity, AlertDialog.BUTTON_POSITIVE)
        assertFalse(File(folder, "b.jpg").exists())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun shareAndRepostSendTheFileThroughTheProvider() {
        val video = file(Constants.joshSavedPath(), "v.mp4")
        val activity = viewer(listOf(video), "saved_status")

        activity.findViewById<View>(R.id.share_saved_item).performClick()
        val shared = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertEquals("video/*", shared.type)
        @Suppress("DEPRECATION")
        val uri = shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The file is shared through the app's content provider. Reading through it returns the
        // file's own text.
        assertEquals("com.braverex.vidmedia.provider", uri.authority)
        assertEquals("v.mp4", app.contentResolver.openInputStream(uri)!!.bufferedReader().readText())

        // WhatsApp is not installed here.
        shadowOf(app).checkActivities(true)
        activity.findViewById<View>(R.id.repost).performClick()
        assertEquals(app.getString(R.string.whatsapp_not_installed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun playMarkOpensTheVideoPlayerWhichCloses() {
        val video = file(Constants.facebookSavedPath(), "v.mp4")
        val activity = viewer(listOf(video), "saved_status")
        // The first child of the pager is the page for position 0, which here is an mp4 file.
        val play = activity.findViewById<ViewPager>(R.id.saved_view_pager).getChildAt(0).findViewById<ImageView>(R.id.video_play)
        assertEquals(View.VISIBLE, play.visibility)
        play.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(VideoPlayer::class.java.name, started.component?.className)
        assertEquals(video.path, started.getStringExtra("path"))

        // The player is built from the exact intent the viewer started.
        val player = Robolectric.buildActivity(VideoPlayer::class.java, started).setup().get()
        val videoView = player.findViewById<VideoView>(R.id.video_play)
        // The shadow records the path the VideoView was given.
        assertEquals(video.path, shadowOf(videoView).videoPath)
        player.findViewById<View>(R.id.close_activity).performClick()
        // Close stops the video before the player finishes.
        assertEquals(ShadowVideoView.STOP, shadowOf(videoView).currentVideoState)
        assertTrue(player.isFinishing)
    }
}
