/*
 * Plays the video file whose path arrives in the "path" extra, with a banner ad and a close button
 * that stops playback and finishes the activity.
 */
package com.braverex.vidmedia.activity

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.braverex.vidmedia.R
import com.braverex.vidmedia.accessory.BannerAd

class VideoPlayer : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)
        val videoView = findViewById<VideoView>(R.id.video_play)

        val bannerAdContainer = findViewById<LinearLayout>(R.id.banner_ad)
        BannerAd.loadBannerAd(this, bannerAdContainer)

        // toString turns a missing extra into the text "null", which is then passed on as the
        // path.
        videoView.setVideoPath(intent.getStringExtra("path").toString())
        val mediaController = MediaController(this)
        // The controller is attached and playback starts only once the video is prepared.
        videoView.setOnPreparedListener {
            videoView.setMediaController(mediaController)
            videoView.start()
        }
        findViewById<ImageView>(R.id.close_activity).setOnClickListener {
            videoView.stopPlayback()
            videoView.setMediaController(null)
            finish()
        }
    }


}
