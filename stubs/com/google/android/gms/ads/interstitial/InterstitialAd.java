// Stand-in for the Google Mobile Ads interstitial (not a rebuild of it): load() hands the callback
// a loaded ad at once; show() reports "shown" and then "dismissed". No UI, no network.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd {
    private FullScreenContentCallback fullScreenContentCallback;

    /**
     * Calls onAdLoaded at once and never fails, unlike the asynchronous SDK load.
     */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        callback.onAdLoaded(new InterstitialAd());
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public void show(Activity activity) {
        this.fullScreenContentCallback.onAdShowedFullScreenContent();
        this.fullScreenContentCallback.onAdDismissedFullScreenContent();
    }
}
