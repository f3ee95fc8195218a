/*
 * Creates an adaptive anchored banner ad inside a caller's LinearLayout. loadBannerAd builds the
 * AdView, sets its unit id from resources and adds it to the layout. loadBanner then sizes it to
 * the screen width and requests an ad. The AdView lives in companion state, so each call replaces
 * the previously held one.
 */
package com.braverex.vidmedia.accessory

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics
import android.widget.LinearLayout
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.braverex.vidmedia.R

class BannerAd {

    companion object {
        /**
         * Holds only the most recently created banner; reading it before the first loadBannerAd
         * call throws UninitializedPropertyAccessException.
         */
        lateinit var adView: AdView

        fun loadBannerAd(context: Context, view: LinearLayout) {
            adView = AdView(context)
            adView.adUnitId = context.getString(R.string.banner_ad_unit)
            view.addView(adView)
            loadBanner(context)
        }

        private fun loadBanner(context: Context) {
            val adRequest =
                AdRequest
                    .Builder()
                    .build()

            // The Context given to loadBannerAd must be an Activity, because getAdSize reads its
            // window manager.
            val adSize = getAdSize(context as Activity)
            adView.adSize = adSize

            adView.loadAd(adRequest)
        }
        private fun getAdSize(context: Activity): AdSize {
            val display = context.windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val density = outMetrics.density
            val adWidthPixels = outMetrics.widthPixels.toFloat()
            // Converts pixels to dp for the adaptive size call, e.g. 1080 px at density 2.75 gives
            // 392.7, truncated to 392 dp.
            val adWidth = (adWidthPixels / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth)
        }
    }
}
