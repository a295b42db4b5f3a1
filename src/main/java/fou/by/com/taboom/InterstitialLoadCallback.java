/*
 * Receives a loaded interstitial and stores it in the AdManager's package-visible field for
 * showInterstitial, then attaches an InterstitialEventCallback that shares this object's manager
 * and caller callback.
 */
package fou.by.com.taboom;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

class InterstitialLoadCallback extends InterstitialAdLoadCallback {
    final AdManager adManager;
    final AdManager.AdCallback callback;

    InterstitialLoadCallback(AdManager adManager, AdManager.AdCallback callback) {
        this.adManager = adManager;
        this.callback = callback;
    }

    @Override
    public void onAdLoaded(InterstitialAd ad) {
        super.onAdLoaded(ad);

        adManager.interstitialAd = ad;

        adManager.interstitialAd.setFullScreenContentCallback(new InterstitialEventCallback(this));
    }
}
