/*
 * Runs one Robolectric test per row of regions(). Each run starts the stub word server with the
 * row's address, launches MainActivity2, and waits for both the stored location and the consent
 * request. It then walks the consent screen with a birth year fifteen years back and hands the
 * result back to the launch screen. Finally it checks the stored consent and the ad configuration
 * the menu sets. Every expected value comes from the same row, so another region needs only
 * another row.
 */
package fou.by.com.taboom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.shawnlin.numberpicker.NumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.prefs.PrefsConsentStorage;
import app.support.PreferenceStore;
import consent.ui.ConsentActivity;
import server.WordServer;

/**
 * The location lookup feeds the consent check. A first start looks up where the user is (the
 * launch's InitTask), stores it, and the consent screen decides with it: a 15-year-old in the EU
 * gets non-personalised ads without being asked, in California is asked (and accepts), anywhere
 * else (Canada) gets personalised ads without being asked. The ad request configuration the menu
 * then sets carries the region's tags.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConsentLocationTest {
    /**
     * name = "{0}" labels each run with the row's first column, so a failing run reads as EU,
     * California or other.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> regions() {
        return Arrays.asList(new Object[][]{
                // region, geo address, location code, asked?, stored consent, rdp tag, gdpr tag
                {"EU", "192.0.2.10", 3, false, "0,0,1", -1, 1},
                {"California", "192.0.2.20", 2, true, "1,1,2", 0, -1},
                {"other", null, 0, false, "1,1,2", -1, -1},
        });
    }

    /**
     * Expected values from the row; the region name is used only for the run's label and is not
     * kept.
     */
    private final String address;
    private final int location;
    private final boolean asked;
    private final String consent;
    private final int rdp;
    private final int gdpr;
    /**
     * Stub server for this run, started in setUp and stopped in tearDown, so each row gets its
     * own.
     */
    private WordServer server;

    public ConsentLocationTest(String region, String address, int location, boolean asked, String consent, int rdp, int gdpr) {
        this.address = address;
        this.location = location;
        this.asked = asked;
        this.consent = consent;
        this.rdp = rdp;
        this.gdpr = gdpr;
    }

    @Before
    public void setUp() throws Exception {
        // Clears shared singletons first, so one row's stored location and consent do not carry
        // into the next row in the same process.
        TestSupport.resetSingletons();
        // The row with no address passes null here.
        server = TestSupport.startServer(address);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void firstStartStoresTheLocationAndTheConsentFollowsIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PrefsConsentStorage stored = new PrefsConsentStorage(new PreferenceStore(app));
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class, TestSupport.launcherIntent()).setup().get();
        // Both conditions are needed, because the consent request can be started before the
        // location is written; the wait treats -1 as no location stored yet.
        TestSupport.idleUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null
                && stored.getConsent().getLocation() != -1);
        assertEquals(location, stored.getConsent().getLocation());

        Intent consentIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        ConsentActivity screen = Robolectric.buildActivity(ConsentActivity.class, consentIntent).setup().get();
        TestSupport.idle();
        NumberPicker picker = screen.findViewById(R.id.numberPicker);
        // Current year minus 15, as text, so it matches an entry in the picker's displayed values;
        // indexOf gives the position to scroll to.
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 15);
        picker.smoothScrollToPosition(Arrays.asList(picker.getDisplayedValues()).indexOf(year));
        // The scroll is smooth, so the action button is waited for while frames are drawn rather
        // than checked once.
        TestSupport.drawUntil(screen, () -> screen.findViewById(R.id.consentActionBtn).isEnabled());
        TestSupport.click(screen, R.id.consentActionBtn);

        // Only the California row shows the accept step; in the other rows the age step alone
        // finishes the screen.
        assertEquals("asked for consent", asked, screen.findViewById(R.id.acceptAllBtn).getVisibility() == View.VISIBLE);
        if (asked) {
            TestSupport.click(screen, R.id.acceptAllBtn);
        }
        assertTrue(screen.isFinishing());
        // pref_cons is read straight from the preferences, so this checks the stored form, for
        // example "0,0,1" for the EU row.
        assertEquals(consent, new PreferenceStore(app).getString("pref_cons", ""));

        // Kept so the check below proves the menu installs a new configuration rather than leaving
        // the old one.
        RequestConfiguration before = MobileAds.getRequestConfiguration();
        // The result is handed over by hand, because Robolectric does not pass results between
        // activities.
        shadowOf(main).receiveResult(consentIntent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        TestSupport.idleUntil(() -> TestSupport.menuShown(main));
        RequestConfiguration ads = MobileAds.getRequestConfiguration();
        assertNotSame(before, ads);
        assertEquals(rdp, ads.getTagForChildDirectedTreatment());
        assertEquals(gdpr, ads.getTagForUnderAgeOfConsent());
        // A stored consent beginning with 1 must mean personalised ads, so the EU row expects
        // false and the other two rows expect true.
        assertEquals(consent.startsWith("1"), AppController.getInstance().getConsentManager().isPersonalised());
    }
}
