/*
 * Launches the app with a stored profile and checks three things. A spent-out user gets an ad
 * prompt on vote and submit, and watching it returns one token. Consent given or refused sets ad
 * request tags, analytics consent and crash collection when the launch screen starts. AdManager's
 * request extras follow the profile's region and personalisation.
 */
package fou.by.com.taboom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.prefs.PrefsConsentStorage;
import app.support.PreferenceStore;
import consent.model.Consent;
import consent.model.UserProfile;
import consent.ui.ConsentActivity;
import fou.by.com.taboom.game.Tokens;
import server.WordServer;

/**
 * The rewarded ad that gives a spent token back (vote and submit screens), the consent-driven
 * setup of ads and analytics, and the consent extras on ad requests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsTest {
    private WordServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        server = TestSupport.startServer(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A start with a stored profile (birth year, location code, consent string), up to the menu. */
    private static MainActivity2 launch(int year, int location, String consent) {
        // The profile is written before the activity is built, so the launch reads it on start.
        PrefsConsentStorage storage = new PrefsConsentStorage(new PreferenceStore(RuntimeEnvironment.getApplication()));
        storage.setAge(year);
        storage.setLocation(location);
        storage.setConsentString(consent);
        return menu(Robolectric.buildActivity(MainActivity2.class, TestSupport.launcherIntent()).setup().get());
    }

    private static MainActivity2 menu(MainActivity2 main) {
        TestSupport.idleUntil(() -> TestSupport.menuShown(main));
        // One more idle after the menu appears lets pending work finish.
        TestSupport.idle();
        return main;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The ad prompt is up: watch the ad; one token comes back. */
    private static void watchAd(Activity activity, int counterId) {
        // The prompt shown when a token is needed is the most recent dialog.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertNotNull(prompt);
        assertTrue(prompt.isShowing());
        TestSupport.idle();
        prompt.findViewById(R.id.dialog_action_btn).performClick();
        assertFalse(prompt.isShowing());
        // The counter's flash (a YoYo animator) is not checked: under Robolectric here an animator
        // ends on its first frame, so it cannot be seen.
        assertEquals("1", text(activity, counterId));
    }

    @Test
    public void outOfTokensTheRewardedAdGivesOneBack() {
        MainActivity2 main = launch(1990, 0, "1,1,2");
        // Spends whatever limit the server set until no tokens remain.
        while (Tokens.getInstance().canVote()) {
            Tokens.getInstance().useToken();
        }

        TestSupport.click(main, R.id.getWordsBtn);
        CardApproveActivity vote = TestSupport.follow(main, CardApproveActivity.class).get();
        TestSupport.idleUntil(() -> vote.findViewById(R.id.like_layout).getVisibility() == View.VISIBLE
                && vote.findViewById(R.id.thumbs_up_layout).isEnabled());
        assertEquals("0", text(vote, R.id.approves_counter_tv));
        // With no tokens, the vote opens the ad prompt rather than counting.
        TestSupport.tap(vote, R.id.thumbs_up_layout);
        watchAd(vote, R.id.approves_counter_tv);
        // The token given back pays for a confirmed vote.
        TestSupport.tap(vote, R.id.thumbs_up_layout);
        TestSupport.idleUntil(() -> text(vote, R.id.approves_counter_tv).equals("0"));
        assertFalse(Tokens.getInstance().canVote());

        TestSupport.tap(vote, R.id.back_button);
        TestSupport.tap(main, R.id.addWordBtn);
        WordSendActivity submit = TestSupport.follow(main, WordSendActivity.class).get();
        TestSupport.idleUntil(() -> submit.findViewById(R.id.send_button).getVisibility() == View.VISIBLE);
        // The submit screen reads the same shared Tokens, so it shows 0 as well.
        assertEquals("0", text(submit, R.id.available_tv));
        TestSupport.tap(submit, R.id.send_layout);
        watchAd(submit, R.id.available_tv);
    }

    @Test
    public void consentGivenOrRefusedSetsUpAdsAndAnalytics() {
        Context context = RuntimeEnvironment.getApplication();
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        MobileAds.setRequestConfiguration(null);
        analytics.setAnalyticsCollectionEnabled(false);
        // Global ad, analytics and crash state is reset, so every check below reflects only these
        // launches.
        crashlytics.setCrashlyticsCollectionEnabled(false);

        // Given: an adult in the EU who accepted.
        MainActivity2 main = launch(1990, 3, "1,1,2");
        TestSupport.idleUntil(() -> MobileAds.getRequestConfiguration() != null);
        RequestConfiguration config = MobileAds.getRequestConfiguration();
        // -1 leaves child-directed treatment unspecified; 0 marks the user as not under the age of
        // consent.
        assertEquals(-1, config.getTagForChildDirectedTreatment());
        assertEquals(0, config.getTagForUnderAgeOfConsent());
        // "MA" is the adult rating, as in the consent rules.
        assertEquals("MA", config.getMaxAdContentRating());
        assertTrue(MobileAds.isInitialized());
        assertEquals(FirebaseAnalytics.ConsentStatus.GRANTED, analytics.getConsent().get(FirebaseAnalytics.ConsentType.AD_STORAGE));
        assertEquals(FirebaseAnalytics.ConsentStatus.GRANTED, analytics.getConsent().get(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE));
        assertTrue(analytics.isAnalyticsCollectionEnabled());
        assertTrue(crashlytics.isCrashlyticsCollectionEnabled());

        // Refused: the same user rejects all from the About screen; the restarted launch screen
        // turns collection off and drops what was gathered.
        TestSupport.click(main, R.id.info_img);
        UpdateActivity about = TestSupport.follow(main, UpdateActivity.class).get();
        TestSupport.click(about, R.id.privacy_settings_layout);
        ConsentActivity review = TestSupport.follow(about, ConsentActivity.class).get();
        TestSupport.click(review, R.id.rejectAllBtn);
        Intent restart = shadowOf(review).getNextStartedActivity();
        // Cleared so the wait below sees the configuration set by the restarted launch.
        MobileAds.setRequestConfiguration(null);
        // Recorded before the restart, so the test can check that refusal drops it.
        crashlytics.recordException(new IllegalStateException("unsent"));
        // Snapshot, so the check below proves exactly one reset came from the restart.
        int resets = analytics.getResetCount();
        menu(Robolectric.buildActivity(MainActivity2.class, restart).setup().get());
        TestSupport.idleUntil(() -> MobileAds.getRequestConfiguration() != null);
        assertEquals(0, MobileAds.getRequestConfiguration().getTagForUnderAgeOfConsent());
        assertEquals(FirebaseAnalytics.ConsentStatus.DENIED, analytics.getConsent().get(FirebaseAnalytics.ConsentType.AD_STORAGE));
        assertEquals(FirebaseAnalytics.ConsentStatus.DENIED, analytics.getConsent().get(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE));
        assertFalse(analytics.isAnalyticsCollectionEnabled());
        assertFalse(crashlytics.isCrashlyticsCollectionEnabled());
        assertTrue(crashlytics.getRecordedExceptions().isEmpty());
        assertEquals(resets + 1, analytics.getResetCount());
    }

    /** The network extras that an ad request built for this profile carries. */
    private static Bundle extras(Activity activity, int location, boolean personalised) {
        UserProfile user = AppController.getInstance().getConsentManager().loadConsent();
        // The loaded profile is changed in place. The checks depend on AdManager reading this same
        // profile when it builds the request.
        user.setAge(1990);
        user.setLocation(location);
        user.setConsent(new Consent(personalised, personalised, "2"));
        return new AdManager(activity).buildAdRequest().getNetworkExtrasBundle(AdMobAdapter.class);
    }

    @Test
    public void adRequestsCarryTheConsentExtras() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // California: restricted data processing when not personalised, remembered per activity.
        Bundle california = extras(activity, 2, false);
        // Location 2, not personalised: restricted data processing is requested.
        assertEquals(1, california.getInt("rdp"));
        // The flag is also kept in the activity's own preferences.
        assertEquals(1, activity.getPreferences(Context.MODE_PRIVATE).getInt("gad_rdp", -1));
        // Personalised: no extras bundle, and the stored flag goes back to 0.
        assertNull(extras(activity, 2, true));
        assertEquals(0, activity.getPreferences(Context.MODE_PRIVATE).getInt("gad_rdp", -1));
        // EU and elsewhere: non-personalised ads when not personalised, nothing otherwise.
        assertEquals("1", extras(activity, 3, false).getString("npa"));
        assertEquals("1", extras(activity, 0, false).getString("npa"));
        assertNull(extras(activity, 3, true));
        assertNull(extras(activity, 0, true));
    }
}
