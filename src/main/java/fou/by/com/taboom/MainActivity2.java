/*
 * Launch screen that runs setup work on a background task while the logo slides up, then reveals
 * the menu buttons, or the consent screen if consent is needed, and finally configures ads and
 * analytics from the consent settings. The logo animation and InitTask may finish in either order;
 * the animationEnded flag makes whichever finishes second carry on. Ads and analytics are
 * configured after the buttons' entry animation ends, or after the consent screen returns
 * RESULT_OK. An instance that is not the task root finishes at once, and its lifecycle callbacks
 * skip the shared cleanup.
 */
package fou.by.com.taboom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import consent.ui.ConsentActivity;

import fou.by.com.taboom.game.GameFiles;
import fou.by.com.taboom.game.GameState;
import fou.by.com.taboom.game.SoundPlayer;
import fou.by.com.taboom.game.Tokens;

import app.support.FlagListener;
import support.InitCallback;

import java.util.EnumMap;
import java.util.Map;

public class MainActivity2 extends Activity {

    /**
     * Tags the consent screen launch so onActivityResult can pick out its result.
     */
    private static final int REQUEST_CODE = 9898;

    private RelativeLayout startLayout;
    private Button startButton;
    private Button getWordsButton;
    private Button rulesButton;
    private Button addWordButton;
    private ImageView logoImage;
    private ImageView infoImage;
    private LinearLayout buttonsLayout;
    /**
     * Set by whichever of the logo animation and InitTask finishes first; the second one sees it
     * true and continues.
     */
    private boolean animationEnded = false;
    private boolean needsConsent = false;
    private ProgressBar loadingBar;
    /**
     * Static, so it outlives this instance; it starts true and only onPause changes it, to false,
     * so the first onResume skips the stats refresh and every later one runs it.
     */
    private static boolean isAppActive = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fhfhg);

        // A launch into an existing task finishes here before setupScreen, so its views stay
        // unset; onStop and onDestroy check isTaskRoot again for that reason.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        setupScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isAppActive) {
            AppController.getInstance().refreshDailyStats();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isAppActive = false;
    }


    @Override
    protected void onStop() {
        if (!isTaskRoot()) {
            super.onStop();
            return;
        }

        super.onStop();
        // After the start button was pressed it is hidden and startLayout is shown; swapping them
        // back means the menu shows the button again when the user returns.
        if (startButton.getVisibility() == View.GONE) {
            startLayout.setVisibility(View.GONE);
            startButton.setVisibility(View.VISIBLE);
        }

        AppController.getInstance().saveDailyStats();
    }

    @Override
    protected void onDestroy() {
        if (!isTaskRoot()) {
            super.onDestroy();
            return;
        }

        // Stats are saved before the game session, sound player and cache held in singletons are
        // released.
        AppController.getInstance().saveDailyStats();
        GameState.clearSession();
        SoundPlayer.getInstance().release();
        AppController.getInstance().releaseCache();
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        if(AppController.getInstance().isClickDebounced())
            return;
        AppController.getInstance().resetClickTimer();

        // Not cancelable, so only the two buttons close it; the action button finishes this
        // activity.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.hfhjy);
        dialog.setCancelable(false);
        ((TextView) dialog.findViewById(R.id.dialog_title_tv)).setText(getResources().getString(R.string.exit_app));
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.dialog_action_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                MainActivity2.this.finish();
            }
        });
        dialog.show();

    }


    private void setupScreen() {
        // The downloaded flag only decides whether the info icon gets highlighted.
        WebApi.downloadSettings(new FlagListener() {
            @Override
            public void onToggle(boolean enabled) {
                if(enabled)
                    showInfoIcon();
            }
        });
        // onPostExecute is posted to the main thread, so onInitFinished runs after findViews below
        // has set the views.
        InitTask initTask = new InitTask(() -> onInitFinished());
        initTask.execute();

        findViews();
        animateLogo();
        setupButtonListeners();
    }

    /**
     * Called from InitTask on the worker thread; it only prepares the game files.
     */
    static void initServices(){
        initHelper();
    }


    static class InitTask extends AsyncTask<Void, Void, Void> {

        InitCallback callback;

        public InitTask(InitCallback callback) {
            this.callback = callback;
        }

        /**
         * Runs on a worker thread, so none of these steps touch views; onPostExecute then calls
         * the callback on the main thread.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            SoundPlayer.getInstance().loadSounds();
            AppData.clearAppData();
            AppController.getInstance().loadDailyPrefs();
            AppController.getInstance().loadRatedFlag();
            initServices();
            AppController.getInstance().loadLanguage();
            AppController.getInstance().downloadConsentCountryIfUnknown();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            callback.onReady();
        }

    }

    private static void initHelper() {
        GameFiles.prepare();
    }

    /**
     * Only changes the icon when there is unread info; the swing animation is set to repeat
     * without end.
     */
    private void showInfoIcon() {
        if (Tokens.getInstance().hasNewInfo()) {
            infoImage.setImageResource(R.drawable.ic_baseline_info_red_24);
            YoYo.with(Techniques.Swing)
                    .duration(1000)
                    .repeat(YoYo.INFINITE)
                    .playOn(infoImage);
        }
    }

    /**
     * Each button first checks AppController's shared click timer, so a repeat tap inside the
     * debounce window does nothing; it then starts its activity with a slide transition.
     */
    private void setupButtonListeners() {

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(AppController.getInstance().isClickDebounced())
                    return;
                AppController.getInstance().resetClickTimer();
                // Hides the start button behind startLayout while the game screen opens; onStop
                // swaps them back.
                startButton.setVisibility(View.GONE);
                startLayout.setVisibility(View.VISIBLE);
                Intent intent = new Intent(MainActivity2.this, MainActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slidein_left, R.anim.slidout_right);
            }
        });

        rulesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(AppController.getInstance().isClickDebounced())
                    return;
                AppController.getInstance().resetClickTimer();

                Intent intent = new Intent(MainActivity2.this, HelpActivity.class);
                intent.putExtra("help", "rules");
                startActivity(intent);
                overridePendingTransition(R.anim.slidein_up, R.anim.do_nothing);
            }
        });

        addWordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(AppController.getInstance().isClickDebounced())
                    return;
                AppController.getInstance().resetClickTimer();

                Intent intent = new Intent(MainActivity2.this, WordSendActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slidein_right, R.anim.slidout_left);
            }
        });

        getWordsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(AppController.getInstance().isClickDebounced())
                    return;
                AppController.getInstance().resetClickTimer();
                Intent intent = new Intent(MainActivity2.this, CardApproveActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slidein_right, R.anim.slidout_left);
            }
        });

        infoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(AppController.getInstance().isClickDebounced())
                    return;
                AppController.getInstance().resetClickTimer();
                Intent intent = new Intent(MainActivity2.this, UpdateActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slidein_up, R.anim.do_nothing);
            }
        });
    }


    private void initAdsAndAnalytics() {
        // The request configuration is set before MobileAds.initialize, so ad requests made after
        // start-up carry these consent tags.
        RequestConfiguration.Builder builder = new RequestConfiguration.Builder();
        builder.setTagForChildDirectedTreatment(AppController.getInstance().getConsentManager().getRdpStatus());
        builder.setTagForUnderAgeOfConsent(AppController.getInstance().getConsentManager().getGdprStatus());
        builder.setMaxAdContentRating(AppController.getInstance().getConsentManager().getRating());
        MobileAds.setRequestConfiguration(builder.build());

        MobileAds.initialize(this);

        // Ad storage and analytics storage get the same status, taken from isPersonalised.
        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentSettings = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
        FirebaseAnalytics.ConsentStatus consent;

        if (AppController.getInstance().getConsentManager().isPersonalised()) {
            consent = FirebaseAnalytics.ConsentStatus.GRANTED;
        } else {
            consent = FirebaseAnalytics.ConsentStatus.DENIED;
        }

        consentSettings.put(FirebaseAnalytics.ConsentType.AD_STORAGE, consent);
        consentSettings.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, consent);

        FirebaseAnalytics.getInstance(this).setConsent(consentSettings);

        // Without personalisation, unsent crash reports and collected analytics data are dropped
        // before collection is switched off.
        if (AppController.getInstance().getConsentManager().isPersonalised()) {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
            FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);
        } else {
            FirebaseCrashlytics.getInstance().deleteUnsentReports();
            FirebaseAnalytics.getInstance(this).resetAnalyticsData();
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
            FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(false);
        }
    }

    private void findViews() {
        startLayout = findViewById(R.id.start_layout);
        startButton = findViewById(R.id.startBtn);
        rulesButton = findViewById(R.id.kanonesBtn);
        getWordsButton = findViewById(R.id.getWordsBtn);
        addWordButton = findViewById(R.id.addWordBtn);
        logoImage = findViewById(R.id.logo);
        infoImage = findViewById(R.id.info_img);
        buttonsLayout = findViewById(R.id.buttons_layout);
        loadingBar = findViewById(R.id.loading_progressbar);
    }

    /**
     * If the logo animation has already ended, this is the second finisher: it hides the loading
     * bar, then opens consent or animates the buttons in. Otherwise it only sets animationEnded,
     * and the animation's end handler continues using the needsConsent value stored here.
     */
    private void onInitFinished() {
        needsConsent = AppController.getInstance().needsConsent();
        if (animationEnded) {
            if (needsConsent) {
                loadingBar.setVisibility(View.GONE);
                openConsent();
            } else {
                startButtonsAnimation();
                YoYo.with(Techniques.FadeOut).duration(500).repeat(0).playOn(loadingBar);
                loadingBar.setVisibility(View.GONE);
            }
        } else {
            animationEnded = true;
        }
    }

    private void openConsent() {
        startActivityForResult(new Intent(this, ConsentActivity.class), REQUEST_CODE);
        overridePendingTransition(R.anim.do_nothing, R.anim.do_nothing);
    }


    private void animateLogo() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The logo starts this many pixels below its laid-out position and slides up; on a
        // 1920-pixel-high screen with a 300-pixel logo it starts 960 - 300 = 660 pixels lower.
        float verticalDistance = displayMetrics.heightPixels / 2.0f;
        verticalDistance -= getResources().getDimensionPixelOffset(R.dimen.logo_img_height);

        // Only the Y offset changes, from verticalDistance to 1 pixel; both X values stay at 1.
        TranslateAnimation verticalTranslate = new TranslateAnimation(1.0f, 1.0f, verticalDistance, 1.0f);
        verticalTranslate.setDuration(800);
        verticalTranslate.setStartOffset(100);
        logoImage.startAnimation(verticalTranslate);

        verticalTranslate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // Init has already finished, so needsConsent is current; otherwise the loading bar
                // is shown until InitTask ends.
                if (animationEnded) {
                    if (needsConsent) {
                        openConsent();
                    } else {
                        startButtonsAnimation();
                    }
                } else {
                    animationEnded = true;
                    loadingBar.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void startButtonsAnimation() {
        Animation enterTranslate = AnimationUtils.loadAnimation(this, R.anim.anim_button1);
        enterTranslate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            // Ads and analytics start only after the menu has finished entering.
            @Override
            public void onAnimationEnd(Animation arg0) {
                initAdsAndAnalytics();
            }
        });
        buttonsLayout.setVisibility(View.VISIBLE);
        buttonsLayout.startAnimation(enterTranslate);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the consent screen does not return RESULT_OK, ads and analytics are left
        // unconfigured.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_CODE) {
            // The consent path skips startButtonsAnimation, so the buttons are shown here without
            // animation.
            if (buttonsLayout.getVisibility() != View.VISIBLE) {
                buttonsLayout.setVisibility(View.VISIBLE);
            }
            initAdsAndAnalytics();
        }

    }

}
