// Stand-in for the Google Mobile Ads rewarded ad (not a rebuild of it): load() hands the callback
// a loaded ad at once; show() reports "shown", grants the reward, then reports "dismissed".
// No UI, no network.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    private FullScreenContentCallback fullScreenContentCallback;

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        callback.onAdLoaded(new RewardedAd());
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    /**
     * Always grants the reward between shown and dismissed; the SDK rewards only an ad the user
     * watched.
     */
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        this.fullScreenContentCallback.onAdShowedFullScreenContent();
        listener.onUserEarnedReward(new RewardItem());
        this.fullScreenContentCallback.onAdDismissedFullScreenContent();
    }
}
