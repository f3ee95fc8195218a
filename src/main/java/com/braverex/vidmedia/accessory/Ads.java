/*
 * Keeps process-wide static state for one interstitial ad. loadInterstitialAd fills
 * mInterstitialAd asynchronously. Each call to a counter method advances that counter, so callers
 * can offer the ad on every fourth counted action. Callers read and clear these shared fields
 * directly.
 */
package com.braverex.vidmedia.accessory;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Holds the shared interstitial ad and the click counters that decide when it is offered: the
 * callers show it when a counter reads 4, so each counter runs 1, 2, 3, 4 and starts over.
 */
public class Ads {
    private static final String INTERSTITIAL_AD_UNIT = "ca-app-pub-0000000000000000/0000000001";

    /**
     * Null until a load succeeds. A failed load sets it back to null, and callers also clear it
     * once the ad is shown.
     */
    public static InterstitialAd mInterstitialAd = null;
    public static int downloadClicks = 0;
    public static int viewClicks = 0;

    public static void increaseDC(Context context) {
        // Wraps through the modulo: 3 % 4 + 1 = 4, then 4 % 4 + 1 = 1.
        downloadClicks = downloadClicks % 4 + 1;
    }

    public static void increaseViewClicks(Context context) {
        viewClicks = viewClicks % 4 + 1;
    }

    public static void loadInterstitialAd(Context context) {
        InterstitialAd.load(context, INTERSTITIAL_AD_UNIT, new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.d("Ads", "Interstitial not loaded: " + loadAdError.getMessage());
                        mInterstitialAd = null;
                    }
                });
    }
}
