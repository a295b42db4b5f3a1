/*
 * Drives the consent flow end to end under Robolectric against a local stub server. MainActivity2
 * starts the consent screen once the location is stored; the age picker and the consent switches
 * write a profile. Results are read back through a fresh ConsentManager, as a later start would.
 * The About screen reopens the consent screen in review mode. The last test pins the region,
 * age-group, status and ad-tag rules as a table of numbers.
 */
package consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.shawnlin.numberpicker.NumberPicker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Calendar;

import app.prefs.PrefsConsentStorage;
import app.support.PreferenceStore;
import consent.manager.ConsentHelper;
import consent.manager.ConsentManager;
import consent.model.Consent;
import consent.model.UserProfile;
import consent.ui.ConsentActivity;
import fou.by.com.taboom.AppController;
import fou.by.com.taboom.MainActivity2;
import fou.by.com.taboom.R;
import fou.by.com.taboom.TestSupport;
import fou.by.com.taboom.UpdateActivity;
import server.WordServer;

/**
 * The consent job: a first run from the launch screen through the age and consent steps, what the
 * choices store, and review mode from the About screen; then the rules the screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConsentTest {
    /**
     * Read once per class; every birth year is expressed as YEAR minus an age, so the age groups
     * hold whichever year the tests run in.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);
    private WordServer server;
    private MainActivity2 main;
    private Intent consentIntent;

    @Before
    public void setUp() throws Exception {
        // Clears shared singletons such as AppController and Tokens so each test starts from a
        // fresh state.
        TestSupport.resetSingletons();
    }

    @After
    public void tearDown() {
        // Null when a test fails or returns before firstRun starts a server.
        if (server != null) {
            server.stop();
        }
    }

    /** A first run from the launcher, up to the consent screen it opens once the location is in. */
    private ConsentActivity firstRun(String geo, int location) throws Exception {
        // The geo argument goes to the stub server; each caller pairs it with the location code it
        // then waits for.
        server = TestSupport.startServer(geo);
        main = Robolectric.buildActivity(MainActivity2.class, TestSupport.launcherIntent()).setup().get();
        // Waits for both the consent screen request and the stored location, since they arrive
        // independently.
        TestSupport.idleUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null
                && AppController.getInstance().getConsentManager().loadConsent().getLocation() == location);
        // getNext consumes the request. The intent is kept so the result can be delivered back to
        // main later.
        consentIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        ConsentActivity consent = Robolectric.buildActivity(ConsentActivity.class, consentIntent).setup().get();
        TestSupport.idle();
        return consent;
    }

    /** The age step: "--" stands one place before the year of the region's age and keeps OK off. */
    private static void pickYear(ConsentActivity consent, int regionAge, int year) {
        NumberPicker picker = consent.findViewById(R.id.numberPicker);
        String[] years = picker.getDisplayedValues();
        assertEquals("--", years[picker.getValue()]);
        // Years run upward from the placeholder. For the EU's age 15, the entry after "--" is
        // YEAR-15.
        assertEquals(String.valueOf(YEAR - regionAge), years[picker.getValue() + 1]);
        assertFalse(consent.findViewById(R.id.consentActionBtn).isEnabled());
        int index = Arrays.asList(years).indexOf(String.valueOf(year));
        picker.smoothScrollToPosition(index);
        // smoothScrollToPosition advances on drawn frames, so frames are drawn until the picker
        // settles on the target.
        TestSupport.drawUntil(consent, () -> picker.getValue() == index);
        TestSupport.idle();
        assertTrue(consent.findViewById(R.id.consentActionBtn).isEnabled());
        TestSupport.click(consent, R.id.consentActionBtn);
    }

    private static PreferenceStore prefs() {
        return new PreferenceStore(RuntimeEnvironment.getApplication());
    }

    /** What a later start reads back. */
    private static UserProfile stored() {
        // A new manager over the same preferences, so nothing cached in the running app is read.
        return new ConsentManager(new PrefsConsentStorage(prefs())).loadConsent();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** About screen → privacy settings → the consent screen in review mode. */
    private ConsentActivity openReview(UpdateActivity about) {
        TestSupport.idle();
        assertTrue(shown(about, R.id.privacy_settings_layout));
        TestSupport.click(about, R.id.privacy_settings_layout);
        ConsentActivity review = TestSupport.follow(about, ConsentActivity.class).get();
        assertTrue(shown(review, R.id.close_btn));
        assertTrue(shown(review, R.id.consent_layout));
        assertFalse(shown(review, R.id.age_layout));
        return review;
    }

    private static void assertConsent(String expected, UserProfile user) {
        assertEquals(expected, user.getConsentString());
    }

    @Test
    public void firstRunInTheEuAsksAgeAndConsentAndReviewChangesIt() throws Exception {
        // Location code 3 is the EU (see consentRules).
        ConsentActivity consent = firstRun("192.0.2.10", 3);
        assertFalse(shown(consent, R.id.close_btn));
        // 15 is the EU's age of consent, and 1990 is well past it, so the consent step follows.
        pickYear(consent, 15, 1990);

        // An adult in the EU gets the consent step with both switches on and OK off until one moves.
        assertTrue(shown(consent, R.id.consent_layout));
        assertFalse(shown(consent, R.id.age_layout));
        assertTrue(((android.widget.Checkable) consent.findViewById(R.id.ads_switch)).isChecked());
        assertTrue(((android.widget.Checkable) consent.findViewById(R.id.crash_switch)).isChecked());
        assertFalse(consent.findViewById(R.id.consentActionBtn).isEnabled());
        // On the first run, back must not finish the screen, or the user could skip consent.
        consent.onBackPressed();
        assertFalse("back does not skip the first consent", consent.isFinishing());
        TestSupport.click(consent, R.id.acceptAllBtn);
        assertTrue(consent.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(consent).getResultCode());

        UserProfile user = stored();
        assertEquals(1990, user.getAge());
        assertTrue(user.isEu());
        // The fields are ads, crash reports, then status; "2" means given.
        assertConsent("1,1,2", user);

        // Delivers the consent result to the launch screen, which then shows its menu buttons.
        shadowOf(main).receiveResult(consentIntent, Activity.RESULT_OK, null);
        TestSupport.idleUntil(() -> shown(main, R.id.buttons_layout));
        TestSupport.tap(main, R.id.info_img);
        UpdateActivity about = TestSupport.follow(main, UpdateActivity.class).get();

        // Reject all: stored, and the launch screen starts over in a new task.
        ConsentActivity review = openReview(about);
        TestSupport.click(review, R.id.rejectAllBtn);
        Intent restart = shadowOf(review).getNextStartedActivity();
        assertEquals(MainActivity2.class.getName(), restart.getComponent().getClassName());
        // Both flags, so the restarted launch screen replaces the whole task rather than stacking
        // on About.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertConsent("0,0,2", stored());

        // Chosen switches: ads on, crash reports off.
        review = openReview(about);
        // Review reopens with the stored "0,0,2", so ads start off and OK stays disabled until a
        // switch moves.
        assertFalse(((android.widget.Checkable) review.findViewById(R.id.ads_switch)).isChecked());
        assertFalse(review.findViewById(R.id.consentActionBtn).isEnabled());
        review.findViewById(R.id.ads_switch).performClick();
        assertTrue(review.findViewById(R.id.consentActionBtn).isEnabled());
        TestSupport.click(review, R.id.consentActionBtn);
        assertEquals(MainActivity2.class.getName(), shadowOf(review).getNextStartedActivity().getComponent().getClassName());
        assertConsent("1,0,2", stored());

        // Unchanged choices close review mode without a restart; so does the close button.
        review = openReview(about);
        // Drops starts left from earlier steps, so the null check below sees only this review's.
        shadowOf(review).clearNextStartedActivities();
        review.findViewById(R.id.ads_switch).performClick();
        // Two clicks bring the switch back to the stored value, so nothing has changed and no
        // restart follows.
        review.findViewById(R.id.ads_switch).performClick();
        TestSupport.click(review, R.id.consentActionBtn);
        assertTrue(review.isFinishing());
        assertNull(shadowOf(review).getNextStartedActivity());
        assertConsent("1,0,2", stored());
        review = openReview(about);
        TestSupport.click(review, R.id.close_btn);
        assertTrue(review.isFinishing());
        assertEquals(1990, stored().getAge());
    }

    @Test
    public void underThirteenElsewhereStoresOnlyTheAge() throws Exception {
        // No geo gives location 0, whose age step starts at 12.
        ConsentActivity consent = firstRun(null, 0);
        // Born ten years ago, so under 13 and finished after the age step alone.
        pickYear(consent, 12, YEAR - 10);
        assertTrue("no consent step for a child", consent.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(consent).getResultCode());

        // The default is returned, so no consent string was written.
        assertEquals("0,0,0", prefs().getString("pref_cons", "0,0,0"));
        // The default shared preferences file must not hold it either.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getPackageName() + "_preferences", Context.MODE_PRIVATE).contains("pref_cons"));
        UserProfile user = stored();
        assertEquals(YEAR - 10, user.getAge());
        assertEquals(0, user.getLocation());
        assertTrue(user.isUnder13());
        // An under-13 profile needs no consent step.
        assertFalse(new ConsentManager(new PrefsConsentStorage(prefs())).needsConsent());
    }

    /** A manager over a stored profile: birth year (or -1), location code, consent string. */
    private static ConsentManager manager(int year, int location, String consent) {
        PrefsConsentStorage storage = new PrefsConsentStorage(prefs());
        storage.setAge(year);
        storage.setLocation(location);
        storage.setConsentString(consent);
        return new ConsentManager(storage);
    }

    private static JSONObject place(String continent, String region, String country, String name) throws Exception {
        return new JSONObject().put("continent_code", continent).put("region", region)
                .put("country_code", country).put("country_name", name);
    }

    @Test
    public void consentRules() throws Exception {
        // Regions: EU by continent first, California before the US, Brazil by name; a gap is unknown.
        assertEquals(3, ConsentHelper.locationIndex(place("EU", "California", "US", "Germany")));
        assertEquals(2, ConsentHelper.locationIndex(place("NA", "California", "US", "United States")));
        assertEquals(1, ConsentHelper.locationIndex(place("NA", "Texas", "US", "United States")));
        assertEquals(4, ConsentHelper.locationIndex(place("SA", "Sao Paulo", "BR", "Brazil")));
        assertEquals(0, ConsentHelper.locationIndex(place("AS", "Tokyo", "JP", "Japan")));
        assertEquals(-1, ConsentHelper.locationIndex(null));
        assertEquals(-1, ConsentHelper.locationIndex(new JSONObject().put("continent_code", "NA")));

        // Age groups from the birth year: under 7, under 13, under 16, under 18, adult; -1 unknown.
        int[][] groups = {{6, 0}, {7, 1}, {12, 1}, {13, 2}, {15, 2}, {16, 3}, {17, 3}, {18, 4}};
        for (int[] g : groups) {
            assertEquals("age " + g[0], g[1], new UserProfile(YEAR - g[0], 0, "0,0,0").getAgeGroup());
        }
        assertEquals(-1, new UserProfile(-1, 0, "0,0,0").getAgeGroup());
        assertTrue(new UserProfile(-1, 3, "0,0,0").isAgeUnknown());

        // Statuses of the computed consent: temporary ("0") where a region's age rule allows it,
        // auto ("1") where it does not, given ("2") outside the regions for 13 and over.
        Object[][] cases = {
                {18, 3, true, "0"}, {15, 3, false, "1"}, {16, 3, true, "0"},
                {17, 4, false, "1"}, {18, 4, true, "0"}, {13, 2, true, "0"}, {12, 2, false, "1"},
                {13, 1, true, "2"}, {12, 0, false, "1"}, {30, -1, true, "2"}};
        for (Object[] c : cases) {
            UserProfile user = new UserProfile(YEAR - (int) c[0], (int) c[1], "0,0,0");
            Consent computed = ConsentHelper.computeConsent(user);
            String what = "age " + c[0] + " at " + c[1];
            assertEquals(what, c[2], computed.isPersonalised());
            assertEquals(what, c[2], computed.isCrashlytics());
            assertEquals(what, c[3], computed.getStatus());
        }
        // Unknown age is never personalised, even when the stored string says all on and given.
        assertFalse(ConsentHelper.computeConsent(new UserProfile(-1, 3, "1,1,2")).isPersonalised());

        // A stored auto status is recomputed and saved on load; a given one is kept.
        ConsentManager auto = manager(YEAR - 20, 3, "0,0,1");
        // A stored auto status ("0,0,1") for a 20-year-old in the EU is recomputed to temporary
        // "1,1,0", and the result is written back.
        assertEquals("1,1,0", auto.loadConsent().getConsentString());
        assertEquals("1,1,0", prefs().getString("pref_cons", ""));
        assertTrue(auto.needsConsentUpdate());
        assertTrue(auto.needsConsent());
        ConsentManager given = manager(YEAR - 20, 3, "0,1,2");
        assertEquals("0,1,2", given.loadConsent().getConsentString());
        assertFalse(given.needsConsent());
        assertTrue(manager(-1, 1, "0,0,0").needsConsent());

        // The location answer: stored at once; consent recomputed once the age is known, and a
        // temporary one is kept unsaved until the user confirms it.
        ConsentManager unknown = manager(YEAR - 20, -1, "1,1,2");
        // With false the answer is not applied and the location stays unknown.
        unknown.listener.onConsentChanged(false, 3);
        assertTrue(unknown.loadConsent().isLocationUnknown());
        unknown.listener.onConsentChanged(true, 3);
        assertEquals(3, prefs().getInt("pref_loc", -1));
        // Loaded as temporary "1,1,0", while storage keeps the earlier "1,1,2" until the user
        // confirms.
        assertEquals("1,1,0", unknown.loadConsent().getConsentString());
        assertEquals("1,1,2", prefs().getString("pref_cons", ""));
        ConsentManager young = manager(YEAR - 14, -1, "1,1,2");
        // A 14-year-old in the EU gets auto "0,0,1", and an auto status is saved right away.
        young.listener.onConsentChanged(true, 3);
        assertEquals("0,0,1", prefs().getString("pref_cons", ""));

        // Who sees the privacy settings row: known age and place, old enough for the region.
        assertTrue(ConsentHelper.isConsentDenied(new UserProfile(YEAR - 20, 3, "0,0,0")));
        assertFalse(ConsentHelper.isConsentDenied(new UserProfile(YEAR - 15, 3, "0,0,0")));
        assertFalse(ConsentHelper.isConsentDenied(new UserProfile(YEAR - 17, 4, "0,0,0")));
        assertFalse(ConsentHelper.isConsentDenied(new UserProfile(YEAR - 12, 0, "0,0,0")));
        assertFalse(ConsentHelper.isConsentDenied(new UserProfile(YEAR - 20, -1, "0,0,0")));

        // rdp tag (US and California), gdpr tag (EU) and the content rating by age group.
        assertEquals(1, manager(YEAR - 12, 2, "0,0,1").getRdpStatus());
        assertEquals(0, manager(YEAR - 13, 1, "0,0,1").getRdpStatus());
        assertEquals(0, manager(-1, 1, "0,0,0").getRdpStatus());
        assertEquals(-1, manager(YEAR - 12, 3, "0,0,1").getRdpStatus());
        // gdpr is 1 for 15 in the EU, 0 at 16 or unknown age, and -1 outside the EU.
        assertEquals(1, manager(YEAR - 15, 3, "0,0,1").getGdprStatus());
        assertEquals(0, manager(YEAR - 16, 3, "0,0,1").getGdprStatus());
        assertEquals(0, manager(-1, 3, "0,0,0").getGdprStatus());
        assertEquals(-1, manager(YEAR - 15, 4, "0,0,1").getGdprStatus());
        String[] ratings = {"G", "PG", "T", "T", "MA"};
        // Each age sits at the bottom of its group, so ratings step G, PG, T, T, MA.
        int[] ages = {6, 12, 13, 16, 18};
        for (int i = 0; i < ages.length; i++) {
            assertEquals("age " + ages[i], ratings[i], manager(YEAR - ages[i], 0, "0,0,1").getRating());
        }
        // Unknown age falls back to the strictest rating.
        assertEquals("G", manager(-1, 0, "0,0,0").getRating());
    }
}
