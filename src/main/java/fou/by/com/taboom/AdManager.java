/*
 * Loads and shows rewarded and interstitial ads for one activity, and attaches the consent
 * manager's extras to every request. setResultCallback starts the first rewarded load.
 * showAdPrompt shows a confirm dialog only when an ad is ready, and its action button calls
 * showRewardAd. The reward listener sets rewardEarned; when the ad is dismissed, the callback
 * receives that flag, the flag is cleared and the next ad is loaded. Interstitials go through
 * loadInterstitial: InterstitialLoadCallback stores the loaded ad in the package-visible field,
 * and InterstitialEventCallback reloads it after each dismissal.
 */
package fou.by.com.taboom;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import consent.model.ExtrasBundle;

public class AdManager {
    public interface RewardCallback {
        void onRewardResult(boolean reward);
    }

    public interface AdCallback {
        void onDismissed();

        void onFailed();
    }

    /**
     * Null until a load completes, and null again from the start of each reload, so
     * isRewardAdReady can read it directly.
     */
    private RewardedAd rewardedAd;
    /**
     * Package-visible so InterstitialLoadCallback can store the loaded ad here.
     */
    InterstitialAd interstitialAd;
    private final String rewardAdId;
    private final String interstitialAdId;
    private RewardCallback resultCallback;
    /**
     * Set by the reward listener while the ad is showing, then reported and cleared when the ad is
     * dismissed.
     */
    private boolean rewardEarned = false;
    private final Activity activity;
    /**
     * Stays null when the consent manager returns no extras; requests are then built without
     * network extras.
     */
    private Bundle extras;

    AdManager(Activity activity) {
        this.activity = activity;
        rewardAdId = activity.getResources().getString(R.string.ADMOB_REWARD_ADS_ID);
        interstitialAdId = activity.getResources().getString(R.string.ADMOB_INTERSTITIAL_ADS_ID);

        ExtrasBundle consentExtras = AppController.getInstance().getConsentManager().buildExtras(activity);
        if (consentExtras != null) {
            extras = consentExtras.toBundle();
        }
    }

    /**
     * Only setResultCallback and the dismissal handler call this, so resultCallback is already set
     * when that handler uses it.
     */
    private void loadRewardAd() {
        // Dropping the old ad first keeps isRewardAdReady false until the new load succeeds.
        if (rewardedAd != null) {
            rewardedAd = null;
        }

        RewardedAd.load(activity, rewardAdId, buildAdRequest(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                super.onAdLoaded(ad);

                rewardedAd = ad;

                rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();
                        // The flag is reported before it is cleared and before the next load, so a
                        // reward earned during this showing reaches the caller exactly once.
                        resultCallback.onRewardResult(rewardEarned);
                        rewardEarned = false;
                        loadRewardAd();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        super.onAdShowedFullScreenContent();
                    }
                });
            }

        });
    }

    /**
     * Debounced through the same shared click timer as the cancel button; the dialog closes before
     * the ad opens over it.
     */
    private void onPromptAction(Dialog dialog, View view) {
        if (AppController.getInstance().isClickDebounced())
            return;
        AppController.getInstance().resetClickTimer();

        dialog.dismiss();
        showRewardAd();
    }

    private void onRewardEarned(com.google.android.gms.ads.rewarded.RewardItem rewardItem) {
        rewardEarned = true;
    }

    /**
     * Both ad types build their requests here, with the consent extras attached as AdMob network
     * extras.
     */
    public AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (extras != null) {
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }

    public void loadInterstitial(AdCallback callback) {
        if (activity == null)
            return;
        if (interstitialAd != null) {
            interstitialAd = null;
        }
        // The same AdCallback passes through the load and event callbacks and is reused for the
        // reload after each dismissal.
        InterstitialAd.load(activity, interstitialAdId, buildAdRequest(), new InterstitialLoadCallback(this, callback));
    }

    /**
     * Stores the callback and starts the first rewarded load; call this before showAdPrompt, which
     * only shows its dialog once an ad is ready.
     */
    public void setResultCallback(RewardCallback resultCallback) {
        if (activity == null)
            return;
        this.resultCallback = resultCallback;
        rewardEarned = false;
        loadRewardAd();
    }

    public boolean isRewardAdReady() {
        return rewardedAd != null;
    }

    public void showAdPrompt() {
        Dialog rewardAdDialog = new Dialog(activity);
        rewardAdDialog.setContentView(R.layout.hfhjn);
        // Not cancelable, so only the cancel and action buttons close it; the transparent window
        // background lets the layout's own background show.
        rewardAdDialog.setCancelable(false);
        if (rewardAdDialog.getWindow() != null)
            rewardAdDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        rewardAdDialog.findViewById(R.id.cancel_btn).setOnClickListener(view -> {
            if (AppController.getInstance().isClickDebounced())
                return;
            AppController.getInstance().resetClickTimer();

            rewardAdDialog.dismiss();
        });
        rewardAdDialog.findViewById(R.id.dialog_action_btn).setOnClickListener(view -> onPromptAction(rewardAdDialog, view));
        if (this.isRewardAdReady())
            rewardAdDialog.show();

        YoYo.with(Techniques.Shake)
                .duration(500)
                .repeat(0)
                .playOn(rewardAdDialog.getWindow().getDecorView());
    }

    /**
     * Does nothing if no interstitial has loaded yet.
     */
    public void showInterstitial() {
        if (interstitialAd != null) {
            interstitialAd.show(activity);
        }
    }

    /**
     * Without a loaded ad the user gets a short load-failed toast instead.
     */
    public void showRewardAd() {
        if (isRewardAdReady()) {
            rewardedAd.show(activity, reward -> onRewardEarned(reward));
        } else {
            Toast.makeText(activity, activity.getResources().getString(R.string.ad_load_failed), Toast.LENGTH_SHORT).show();
        }
    }
}
