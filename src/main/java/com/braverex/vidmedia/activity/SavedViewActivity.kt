/*
 * Shows a swipeable full-screen pager of saved or recent status files passed in through the
 * launching Intent, with a banner ad and buttons for save or delete, share and repost. onCreate
 * reads the list, start position and mode strings from the Intent, picks the destination folder,
 * and wires each button to act on savedList[pos]. pos is the only link between the pager and the
 * buttons, and onPageSelected keeps it current. The activity and SavedPagerAdapter share one
 * ArrayList, so removeStatus edits the list the pager draws from before asking it to redraw.
 * Saving copies either from a content Uri or from a plain file path, and then a media scan is
 * requested.
 */
package com.braverex.vidmedia.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.FileProvider
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.braverex.vidmedia.R
import com.braverex.vidmedia.accessory.Ads
import com.braverex.vidmedia.accessory.BannerAd
import com.braverex.vidmedia.accessory.Constants
import com.braverex.vidmedia.model.FilesModel
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.channels.FileChannel

class SavedViewActivity : AppCompatActivity() {
    lateinit var saveOrDelete: FloatingActionButton
    private lateinit var savedViewPager: ViewPager
    private lateinit var savedPagerAdapter: SavedPagerAdapter
    private var savedList = arrayListOf<FilesModel>()
    /**
     * Index of the page on screen; every button handler reads savedList[pos], so it must stay in
     * step with the pager.
     */
    var pos = 0
    private lateinit var statusType: String
    lateinit var appType: String
    lateinit var androidVersion: String
    lateinit var dirPath: String
    private lateinit var repost: FloatingActionButton
    lateinit var share: FloatingActionButton
    private lateinit var backButton: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_saved_view)

        val adbanner: LinearLayout = findViewById(R.id.banner_ad)
        BannerAd.loadBannerAd(this,adbanner)


        savedViewPager = findViewById(R.id.saved_view_pager)
        repost = findViewById(R.id.repost)
        share = findViewById(R.id.share_saved_item)
        saveOrDelete = findViewById(R.id.save_or_delete)

        backButton = findViewById(R.id.close_activity)
        backButton.setOnClickListener {
            finish()
        }

        // The list must have been put in as a Serializable ArrayList of FilesModel, or this cast
        // fails at launch.
        savedList = intent.getSerializableExtra("file_list") as ArrayList<FilesModel>
        pos = intent.getIntExtra("position", 0)

        if (intent != null) {
            // The string template turns a missing extra into the text "null" rather than a Kotlin
            // null, so these lateinit fields are set whenever an Intent exists.
            statusType = "${intent.getStringExtra("status_type")}"
            appType = "${intent.getStringExtra("app_type")}"
            androidVersion = "${intent.getStringExtra("android_version")}"
        }

        // Any appType other than "whatsapp", including the text "null" from a missing extra,
        // selects the business saved folder.
        dirPath = if (appType == "whatsapp") {
            Constants.whatsAppSavedPath()
        } else {
            Constants.businessSavedPath()
        }

        // savedList is passed by reference, so removals made by removeStatus are seen by the
        // adapter.
        savedPagerAdapter = SavedPagerAdapter(savedList, this)
        savedViewPager.adapter = savedPagerAdapter
        savedViewPager.currentItem = pos

        savedViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int,
            ) {
            }

            // Only a completed page selection updates pos; scroll callbacks are left empty.
            override fun onPageSelected(position: Int) {
                pos = position
            }
        })

        repost.setOnClickListener {
            // The mime type used for sending is chosen only by a ".mp4" suffix; every other file
            // is sent as an image.
            if (savedList[pos].path.endsWith(".mp4")) {
                repost(savedList[pos].path, true)
            } else {
                repost(savedList[pos].path, false)
            }
        }

        share.setOnClickListener {
            if (savedList[pos].path.endsWith(".mp4")) {
                shareMedia(savedList[pos].path, true)
            } else {
                shareMedia(savedList[pos].path, false)
            }
        }

        // "recent_status" turns the main button into a download action; any other statusType turns
        // it into a delete with confirmation.
        if (statusType == "recent_status") {
            saveOrDelete.setImageDrawable(
                AppCompatResources.getDrawable(
                    this,
                    R.drawable.ic_baseline_download_24
                )
            )
            // In "android_r" mode the path holds a content Uri string, so the file is read through
            // the ContentResolver; share and repost are hidden and the save button is enlarged.
            if (androidVersion == "android_r") {
                share.visibility = View.GONE
                repost.visibility = View.INVISIBLE
                saveOrDelete.size = FloatingActionButton.SIZE_NORMAL
                saveOrDelete.setOnClickListener {
                    val fileUri = Uri.parse(savedList[pos].path)
                    saveElevenStatus(fileUri, dirPath, savedList[pos].name)
                }
            } else {
                saveOrDelete.setOnClickListener {

                    saveFile(savedList[pos].path, dirPath)
                }
            }
        } else {
            saveOrDelete.setImageDrawable(
                AppCompatResources.getDrawable(
                    this,
                    R.drawable.ic_baseline_delete_24
                )
            )
            saveOrDelete.setOnClickListener {

                val builder = AlertDialog.Builder(this)
                builder.setPositiveButton(R.string.yes) { _, _ ->
                    if (File(savedList[pos].path).delete()) {
                        removeStatus(pos)
                    }
                }
                builder.setNegativeButton(R.string.no) { dialog, _ ->
                    dialog.cancel()
                }
                val alert = builder.create()
                alert.setTitle(getString(R.string.delete_item_alert))
                alert.show()
            }
        }
    }

    private fun saveElevenStatus(uri: Uri, dirPath: String, fileName: String) {
        // The copy is named after the item's name field inside dirPath, and an existing file there
        // is taken to mean it is already saved.
        val df = File("$dirPath/$fileName")
        if (!df.exists()) {
            val ist: InputStream? = contentResolver.openInputStream(uri)
            // The saved folder may not exist yet, as in copyStatus.
            if (!df.parentFile.exists()) df.parentFile.mkdirs()
            val ost = FileOutputStream(File("$dirPath/$fileName"))
            val buffer = ByteArray(1024)
            var read: Int
            if (ist != null) {
                // Copies in 1024-byte chunks until read returns 0 or -1 at end of stream; the
                // "Status Saved" toast appears only when a stream was opened.
                while (ist.read(buffer).also { read = it } > 0) {
                    ost.write(buffer, 0, read)
                }
                Toast.makeText(
                    this,
                    "Status Saved",
                    Toast.LENGTH_SHORT
                ).show()
            }
            ost.close()
            ist?.close()

            try {
                // The media scan is requested so gallery apps can list the new copy; errors from
                // it are logged and do not undo the save.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    MediaScannerConnection.scanFile(this, arrayOf((df).toString()), null) { path, uri ->}
                } else {
                    this.sendBroadcast(
                        Intent(
                            Intent.ACTION_MEDIA_MOUNTED,
                            Uri.fromFile(df)
                        )
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.d("HELLO", "exception on Scan ${e.localizedMessage}")
            }

        } else {
            Toast.makeText(
                this,
                "Already Saved",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Files go straight into dstDirPath under their own name, for example /x/a.jpg into /y gives
     * /y/a.jpg. Directories are walked recursively into a same-named subfolder, so /x/d/b.mp4 ends
     * up as /y/d/b.mp4. Any exception is printed and dropped, so the user sees no message on
     * failure.
     */
    private fun saveFile(srcDirPath: String, dstDirPath: String) {
        try {
            val src = File(srcDirPath)
            val dst = File(dstDirPath, src.name)
            if (src.isDirectory) {
                val files = src.list()
                for (file in files) {
                    val srcFile = File(src, file)
                    saveFile(srcFile.path, dst.path)
                }
            } else {
                copyStatus(src, dst)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Throws(IOException::class)
    fun copyStatus(sourceFilePath: File?, destFilePath: File) {
        // Parent folders and an empty target file are created first so the output stream can open
        // it.
        if (!destFilePath.parentFile.exists()) destFilePath.parentFile.mkdirs()
        if (!destFilePath.exists()) destFilePath.createNewFile()
        var source: FileChannel? = null
        var destination: FileChannel? = null
        try {
            source = FileInputStream(sourceFilePath).channel
            // FileOutputStream truncates the target, so an earlier copy at the same path is
            // overwritten rather than appended to.
            destination = FileOutputStream(destFilePath).channel
            // Transfers source.size() bytes into the destination starting at position 0.
            destination.transferFrom(source, 0, source.size())
            Toast.makeText(this, "Status Saved", Toast.LENGTH_SHORT).show()
        } finally {
            source?.close()
            destination?.close()
        }
    }

    private fun shareMedia(path: String, video: Boolean) {
        val share = Intent()
        share.action = Intent.ACTION_SEND
        if (video) {
            share.type = "video/*"
        } else {
            share.type = "image/*"
        }
        share.putExtra(
            Intent.EXTRA_STREAM,
            FileProvider.getUriForFile(this, packageName + ".provider", File(path))
        )
        startActivity(share)
    }

    private fun repost(path: String, video: Boolean) {
        val repostIntent = Intent()
        repostIntent.action = Intent.ACTION_SEND
        // Restricting the package sends the share straight to that app; if it cannot be resolved,
        // startActivity throws and the catch below shows a not-installed toast.
        repostIntent.setPackage("com.whatsapp")
        if (video) {
            repostIntent.type = "video/*"
        } else {
            repostIntent.type = "image/*"
        }
        repostIntent.putExtra(
            Intent.EXTRA_STREAM,
            FileProvider.getUriForFile(this, packageName + ".provider", File(path))
        )
        try {
            startActivity(repostIntent)
        } catch (e: Exception) {
            Toast.makeText(this, R.string.whatsapp_not_installed, Toast.LENGTH_SHORT).show()
        }
    }

    private fun removeStatus(position: Int) {
        // Removing from the shared list and then calling notifyDataSetChanged makes the pager
        // rebuild its pages, because getItemPosition returns POSITION_NONE.
        savedList.removeAt(position)
        savedPagerAdapter.notifyDataSetChanged()
        Toast.makeText(this, getString(R.string.item_deleted), Toast.LENGTH_SHORT).show()
        // With nothing left to show, the screen closes itself through onBackPressed.
        if (savedList.size == 0) {
            onBackPressed()
        }
    }

    inner class SavedPagerAdapter(private val arrayList: ArrayList<FilesModel>, val context: Context) :
        PagerAdapter() {

        /**
         * Each page's key object is its inflated root view, which is why destroyItem can cast it
         * back to View and remove it.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val layoutInflater = LayoutInflater.from(container.context)
            val view = layoutInflater.inflate(R.layout.saved_items_view, container, false)
            val imageView = view.findViewById<ImageView>(R.id.saved_view_thumb)
            val imgPlayBtn = view.findViewById<ImageView>(R.id.video_play)
            // Video pages get a play button; here a ".mp4" anywhere in the path counts, not only
            // as a suffix.
            if (arrayList[position].path.contains(".mp4")) {
                imgPlayBtn.visibility = View.VISIBLE
                imgPlayBtn.setOnClickListener{
                    // The click counter is raised before the check, so the interstitial shows only
                    // when a loaded ad exists and the counter then equals 4.
                    Ads.increaseViewClicks(context)
                    if(Ads.mInterstitialAd != null && Ads.viewClicks == 4){
                        Ads.mInterstitialAd.show(context as Activity?)
                        // The callback is set after show is called; on dismissal a new ad is
                        // loaded and the player opens, so the video starts only after the ad is
                        // closed.
                        Ads.mInterstitialAd?.fullScreenContentCallback = object: FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                Ads.loadInterstitialAd(context)
                                val playerIntent = Intent(context, VideoPlayer::class.java)
                                playerIntent.putExtra("path", arrayList[position].path)
                                context.startActivity(playerIntent)
                            }

                            override fun onAdShowedFullScreenContent() {
                                // The shared ad reference is cleared once it has shown, so later
                                // clicks take the direct path until loadInterstitialAd supplies a
                                // new ad.
                                Ads.mInterstitialAd = null
                            }
                        }
                    } else{
                        // With no ad to show, the player opens at once with the file path.
                        val playerIntent = Intent(context, VideoPlayer::class.java)
                        playerIntent.putExtra("path", arrayList[position].path)
                        context.startActivity(playerIntent)
                    }
                }

            } else {
                imgPlayBtn.visibility = View.GONE

            }
            // Glide draws the file at the path into the page's image view, for images and videos
            // alike.
            Glide.with(container.context)
                .load(arrayList[position].path)
                .into(imageView)

            container.addView(view)
            return view
        }

        override fun getCount(): Int {
            return arrayList.size
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun getItemPosition(`object`: Any): Int {
            // POSITION_NONE makes every existing page count as stale, so after a removal all pages
            // are rebuilt from the current list.
            return POSITION_NONE
        }

        /**
         * No pager state is saved or restored; the pages come from the Intent's list each time
         * onCreate runs.
         */
        override fun restoreState(state: Parcelable?, loader: ClassLoader?) {}
        override fun saveState(): Parcelable? {
            return null
        }
    }
}
