/*
 * Builds the main screen and wires each of its buttons to open a fixed activity. Before that, it
 * starts the first interstitial load, which the download screens check before showing an ad.
 */
package com.braverex.vidmedia.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.braverex.vidmedia.R
import com.braverex.vidmedia.accessory.Ads

/**
 * The main screen: one entry for each app screen, Feedback and the privacy policy.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Maps each button id to its target activity. Every id here must exist in activity_main,
     * because the loop below calls a method on each lookup without a null check.
     */
    private val screens = mapOf(
        R.id.open_whatsapp to WhatsAppActivity::class.java,
        R.id.open_business to BusinessActivity::class.java,
        R.id.open_instagram to InstagramActivity::class.java,
        R.id.open_facebook to FacebookActivity::class.java,
        R.id.open_twitter to TwitterActivity::class.java,
        R.id.open_share_chat to ShareChatActivity::class.java,
        R.id.open_chingari to ChingariActivity::class.java,
        R.id.open_roposo to RoposoActivity::class.java,
        R.id.open_josh to JoshActivity::class.java,
        R.id.open_feedback to FeedbackActivity::class.java,
        R.id.open_privacy_policy to PrivacyPolicy::class.java
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))

        // Callers only reload the interstitial after one is dismissed, so the first load starts here.
        Ads.loadInterstitialAd(this)

        // Adding a screen needs only a new entry in the map above and its button in the layout.
        for ((id, screen) in screens) {
            findViewById<MaterialButton>(id).setOnClickListener {
                startActivity(Intent(this, screen))
            }
        }
    }
}
