/*
 * Shows one user's stories in a list, loads them through APITools with a cookie built from saved
 * preferences, and lets the user preview or download each item. onCreate reads the name and user
 * id from the intent, starts the refresh spinner and sends the request. Pull-to-refresh sends the
 * same request again. Each response reaches storyDetailObserver, which builds a new adapter with
 * this activity as its listener, so taps come back to onStoryClick and onStorySaveClick. Every
 * preview reuses one dialog built in initDialog.
 */
package com.braverex.vidmedia.storyfragment

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.Toast
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.google.android.material.appbar.MaterialToolbar
import com.braverex.vidmedia.R
import com.braverex.vidmedia.accessory.AppKit
import com.braverex.vidmedia.accessory.AppPrefs
import com.braverex.vidmedia.adapter.InstaStoryAdapter
import com.braverex.vidmedia.api.APITools
import com.braverex.vidmedia.interfaces.InstaStoryInterface
import com.braverex.vidmedia.model.story.FullDetailModel
import com.braverex.vidmedia.model.story.ItemModel

import io.reactivex.observers.DisposableObserver

class InstaStory : AppCompatActivity(), InstaStoryInterface {

    lateinit var storyRecyclerView: RecyclerView
    lateinit var instaStoryAdapter: InstaStoryAdapter
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Filled from the "userid" and "name" intent extras in onCreate and never changed, so every
     * refresh asks for the same user.
     */
    lateinit var userId:String
    lateinit var userName:String
    lateinit var apiTools: APITools
    lateinit var toolbar: MaterialToolbar
    lateinit var dialog:Dialog


    private lateinit var appPrefs: AppPrefs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_insta_story)
        userName = intent.getStringExtra("name").toString()
        userId = intent.getStringExtra("userid").toString()
        appPrefs = AppPrefs(this)

        storyRecyclerView = findViewById(R.id.insta_stories)
        toolbar = findViewById(R.id.action_bar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.title = userName
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        swipeRefreshLayout = findViewById(R.id.refresh)
        apiTools = APITools.getInstance(this)
        // The spinner is switched on before the first request. It is switched off only by the
        // observer callbacks or by the offline branch.
        swipeRefreshLayout.isRefreshing = true
        callStoriesDetailApi(userId)
        swipeRefreshLayout.setOnRefreshListener {
            callStoriesDetailApi(userId)
        }
        // The dialog is built at the end of onCreate, before the user can tap any story, so the
        // click handlers can rely on it.
        initDialog()

    }

    private fun initDialog() {
        dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.story_preview)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val btnClose = dialog.findViewById<ImageView>(R.id.close)
        dialog.setCancelable(true)
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Sizes the dialog to 90% of the screen width and 70% of its height. For example, a
        // 1080x2340 screen gives a 972x1638 window.
        val width = (displayMetrics.widthPixels * 0.90).toInt()
        val height = (displayMetrics.heightPixels * 0.7).toInt()
        dialog.window?.setLayout(width, height)
        btnClose.setOnClickListener { dialog.dismiss() }
    }


    private fun callStoriesDetailApi(id:String) {
        // The list is hidden while loading and shown again only in onNext, so it stays hidden
        // after an error or an offline attempt.
        storyRecyclerView.visibility = View.GONE
        try {
            if (AppKit.isInternetConnected(this)) {
                if (apiTools != null) {
                    // Cookie header built from the stored login session
                    apiTools.getFullStoriesList(storyDetailObserver, id,"ds_user_id=${appPrefs.getString("user_id")}; sessionid=${appPrefs.getString("session_id")}")
                }
            } else {
                // No request is made here, so no observer callback will come to stop the spinner.
                swipeRefreshLayout.isRefreshing = false
                Toast.makeText(this,R.string.no_internet, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onStorySaveClick(position: Int, item: ItemModel) {
        // Saved as InstaHome saves a post: the first video version, else the first image candidate
        val url = (if (item.media_type == 2) item.video_versions[0].url else item.image_versions2.candidates[0].url).toString()
        // Uses the URL's last path segment as the file name. The query is not part of it, so
        // ".../abc.mp4?x=1" saves as "abc.mp4".
        AppKit.startDownload(url, AppKit.instaFolder, this, Uri.parse(url).lastPathSegment.toString())
    }

    override fun onStoryClick(position: Int, item: ItemModel) {
        val storyPreviewImage = dialog.findViewById<ImageView>(R.id.story_preview_image)
        val storyPreviewVideo = dialog.findViewById<VideoView>(R.id.story_preview_video)
        // A media_type of 2 is treated as video. Any other value is shown as an image.
        if (item.media_type == 2) {
            // The one shared dialog is reused, so each tap replaces whatever the previous tap
            // loaded and sets which of the two views is visible.
            storyPreviewVideo.setVideoURI(Uri.parse(item.video_versions[0].url.toString()))
            storyPreviewVideo.visibility = View.VISIBLE
            storyPreviewImage.visibility = View.GONE
            storyPreviewVideo.start()
            dialog.show()
        } else {
            storyPreviewVideo.visibility = View.GONE
            storyPreviewImage.visibility = View.VISIBLE
            Glide.with(this).load(item.image_versions2.candidates[0].url).into(storyPreviewImage)
            dialog.show()
        }
    }



    /**
     * One observer instance handles the result of every request this activity sends.
     */
    private val storyDetailObserver: DisposableObserver<FullDetailModel> = object : DisposableObserver<FullDetailModel>() {
        override fun onNext(response: FullDetailModel) {
            try {
                // A new adapter is created on every response, replacing the old list with
                // reel_feed.items.
                instaStoryAdapter = InstaStoryAdapter(this@InstaStory,response.reel_feed.items, this@InstaStory)
                storyRecyclerView.adapter = instaStoryAdapter
                storyRecyclerView.visibility = View.VISIBLE
                swipeRefreshLayout.isRefreshing = false
                instaStoryAdapter.notifyDataSetChanged()
            } catch (e: Exception) {
                swipeRefreshLayout.isRefreshing = false
                e.printStackTrace()
            }
        }

        // A failed request only stops the spinner. The list stays hidden and no message is shown.
        override fun onError(e: Throwable) {
            swipeRefreshLayout.isRefreshing = false
        }

        // All UI work happens in onNext, so completion needs no action.
        override fun onComplete() {}
    }

}
