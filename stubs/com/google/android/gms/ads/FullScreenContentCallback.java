// Stand-in for the Google Mobile Ads full-screen callback (not a rebuild of it). The stand-in ads
// report when they show and when they are dismissed.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdShowedFullScreenContent() {
    }
}
