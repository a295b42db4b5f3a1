/*
 * Handles full-screen events for a loaded interstitial: on dismissal it notifies the caller's
 * AdCallback, then asks the same AdManager to load the next interstitial with that callback,
 * reached through the load callback that created it.
 */
package fou.by.com.taboom;

import com.google.android.gms.ads.FullScreenContentCallback;

class InterstitialEventCallback extends FullScreenContentCallback {
    final InterstitialLoadCallback loadCallback;

    InterstitialEventCallback(InterstitialLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        super.onAdDismissedFullScreenContent();
        loadCallback.callback.onDismissed();
        loadCallback.adManager.loadInterstitial(loadCallback.callback);
    }

    @Override
    public void onAdShowedFullScreenContent() {
        super.onAdShowedFullScreenContent();
        loadCallback.callback.onFailed();
    }
}
