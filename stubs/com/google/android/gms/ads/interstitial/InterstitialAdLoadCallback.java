// Stand-in for the Google Mobile Ads interstitial load callback (not a rebuild of it).
package com.google.android.gms.ads.interstitial;

public abstract class InterstitialAdLoadCallback {

    public void onAdLoaded(InterstitialAd ad) {
    }
}
