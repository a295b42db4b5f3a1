// Stand-in for the Google Mobile Ads rewarded-ad load callback (not a rebuild of it).
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdLoadCallback {

    public void onAdLoaded(RewardedAd ad) {
    }
}
