// Stand-in for the ad SDK's interstitial ad (play-services-ads is not served here, and an ad
// service is not rebuilt). No ad is ever filled: every load reports a failure, so the app
// always goes straight on.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {
    private FullScreenContentCallback fullScreenContentCallback;

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public abstract void show(Activity activity);

    public static void load(Context context, String adUnitId, AdRequest request,
                            InterstitialAdLoadCallback callback) {
        // Fails at once, inside load; the SDK reports later, asynchronously.
        callback.onAdFailedToLoad(new LoadAdError(3, "No fill"));
    }
}
