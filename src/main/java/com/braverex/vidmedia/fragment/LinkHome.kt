/*
 * Drives one download per tap. onCreateView prefills a shared link, and downloadAction validates
 * the text and may first show the shared interstitial. fetchVideo then loads the page off the main
 * thread, and findVideoUrl pulls the video address from its meta tags before AppKit queues the
 * file. Each subclass only fixes the target folder and the domains a link must contain.
 */
package com.braverex.vidmedia.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.braverex.vidmedia.R
import com.braverex.vidmedia.accessory.Ads
import com.braverex.vidmedia.accessory.AppKit
import com.braverex.vidmedia.accessory.Constants
import java.io.File
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup

/**
 * Home tab of a link-download app: takes a link to one of the app's pages and downloads the video
 * that the page names in its og:video meta tag into the app's folder. A link belongs to the app
 * when it contains one of its domains, as SplashActivity routes shared links.
 */
abstract class LinkHome(private val folder: String, private vararg val domains: String) : Fragment() {
    /**
     * Set in onCreateView and cleared once a download is queued.
     */
    private lateinit var editTextUrl: TextInputEditText

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v: View = inflater.inflate(R.layout.fragment_home, container, false)
        editTextUrl = v.findViewById(R.id.enter_url)

        // The activity passes the text "null" when no link was shared.
        val externalLink = arguments?.getString(Constants.ARGS_URL).toString()
        if (isAppLink(externalLink)) {
            editTextUrl.setText(externalLink)
        }
        v.findViewById<MaterialButton>(R.id.paste_button).setOnClickListener {
            AppKit.pasteUrl(requireContext(), editTextUrl)
        }
        v.findViewById<MaterialButton>(R.id.download_button).setOnClickListener {
            downloadAction(editTextUrl.text.toString())
        }
        return v
    }

    /**
     * A plain substring test: any text containing one of the domains passes, wherever it appears.
     */
    private fun isAppLink(url: String): Boolean = domains.any { url.contains(it) }

    private fun downloadAction(url: String) {
        // Checks run in order and the first failure wins, so an empty field while offline reports
        // no_internet, not no_url_entered.
        val message = when {
            !AppKit.isInternetConnected(requireContext()) -> R.string.no_internet
            url.isEmpty() -> R.string.no_url_entered
            !isAppLink(url) -> R.string.invalid_url
            else -> null
        }
        if (message != null) {
            AppKit.showToast(requireContext(), getString(message))
            return
        }
        Ads.increaseDC(requireContext())
        // The counter reaches 4 on every fourth valid tap. If no ad has loaded by then, that tap
        // downloads directly, and the ad waits for a later fourth tap.
        if (Ads.mInterstitialAd != null && Ads.downloadClicks == 4) {
            Ads.mInterstitialAd.show(requireActivity())
            Ads.mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                // While the ad shows, the fetch is deferred until it is dismissed, and a new ad
                // load starts for the next cycle.
                override fun onAdDismissedFullScreenContent() {
                    Ads.loadInterstitialAd(requireActivity())
                    fetchVideo(url)
                }

                override fun onAdShowedFullScreenContent() {
                    // Clearing the shared ad keeps it from being shown a second time.
                    Ads.mInterstitialAd = null
                }
            }
        } else {
            fetchVideo(url)
        }
    }

    private fun fetchVideo(url: String) {
        AppKit.showProgressBar(requireActivity())
        CoroutineScope(Dispatchers.IO).launch {
            val videoUrl = try {
                findVideoUrl(url)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            withContext(Dispatchers.Main) {
                AppKit.hideProgressBar(requireActivity())
                if (videoUrl.isNullOrEmpty()) {
                    AppKit.showToast(requireContext(), getString(R.string.no_video_found))
                } else {
                    AppKit.startDownload(videoUrl, folder, requireContext(), File(URL(videoUrl).path).name)
                    editTextUrl.setText("")
                }
            }
        }
    }

    private fun findVideoUrl(url: String): String? {
        val page = Jsoup.connect(url).get()
        // The tags are tried in this order. A missing tag gives an empty attribute and is skipped,
        // and null means none of the three was present.
        return listOf("og:video", "og:video:secure_url", "og:video:url")
            .map { page.select("meta[property=$it]").attr("content") }
            .firstOrNull { it.isNotEmpty() }
    }
}

/**
 * Facebook links are accepted from either of two domains.
 */
class FacebookHome : LinkHome(AppKit.facebookFolder, Constants.FACEBOOK_DOMAIN, Constants.FACEBOOK_WATCH)

class TwitterHome : LinkHome(AppKit.twitterFolder, Constants.TWITTER_DOMAIN)

class ShareChatHome : LinkHome(AppKit.shareChatFolder, Constants.SHARE_CHAT_DOMAIN)

class ChingariHome : LinkHome(AppKit.chingariFolder, Constants.CHIN_DOMAIN)

class RoposoHome : LinkHome(AppKit.roposoFolder, Constants.ROPOSO_DOMAIN)

class JoshHome : LinkHome(AppKit.joshFolder, Constants.JOSH_DOMAIN)
