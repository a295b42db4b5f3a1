/*
 * Launches the app up to its menu against a stub server and opens the About screen. It checks that
 * the update button appears only when the server's latest_version is above the app's 16. The
 * privacy row opens the consent screen in review mode. A second launch uses a copy of the server's
 * words file with the version raised to 17.
 */
package fou.by.com.taboom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import consent.ui.ConsentActivity;
import fou.by.com.taboom.game.Tokens;
import server.WordServer;

/**
 * The About screen, opened from the launch screen's About button: the update button shows only
 * when the server's settings name a version newer than this one (16), and the privacy settings
 * row opens the consent screen for review.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AboutTest {
    private WordServer server;
    private ActivityController<MainActivity2> launch;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        server = TestSupport.startServer(null);
        // Stores an adult profile with consent, so the launch goes to the menu instead of the
        // consent screen.
        TestSupport.storeAdultConsent();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Launches the app, waits for the server's settings and the menu, and opens About. */
    private UpdateActivity openAbout(int latestVersion) {
        launch = TestSupport.launchToMenu();
        MainActivity2 menu = launch.get();
        // The settings arrive asynchronously, so it waits until Tokens holds the expected version
        // before About reads it.
        TestSupport.idleUntil(() -> Tokens.getInstance().getLatestVersion() == latestVersion);
        TestSupport.tap(menu, R.id.info_img);
        return TestSupport.follow(menu, UpdateActivity.class).get();
    }

    @Test
    public void updateButtonOnlyForANewerVersionAndPrivacySettingsOpenTheReview() throws Exception {
        UpdateActivity about = openAbout(16);
        // 16 equals the app's own version, so the button stays hidden.
        assertFalse(about.findViewById(R.id.update_btn).isShown());
        assertEquals("You have the latest version.", ((TextView) about.findViewById(R.id.version_desc_tv)).getText().toString());

        TestSupport.tap(about, R.id.privacy_settings_layout);
        // peek leaves the request in place, so follow below can still open it.
        Intent review = shadowOf(about).peekNextStartedActivity();
        assertTrue(review.hasExtra("review"));
        ConsentActivity consent = TestSupport.follow(about, ConsentActivity.class).get();
        assertTrue("the consent step, not the age step", consent.findViewById(R.id.consent_layout).isShown());
        TestSupport.tap(consent, R.id.close_btn);
        assertTrue(consent.isFinishing());
        TestSupport.tap(about, R.id.close_btn);
        assertTrue(about.isFinishing());

        // A new start, from a server whose settings name version 17.
        launch.pause().stop().destroy();
        server.stop();
        Path words = Files.createTempFile("words", ".tsv");
        // Copies the words file with only the version entry changed; the original file is left as
        // it is.
        Files.write(words, new String(Files.readAllBytes(Paths.get("stubs/server/words.tsv")), StandardCharsets.UTF_8)
                .replace("latest_version\t16", "latest_version\t17").getBytes(StandardCharsets.UTF_8));
        System.setProperty("taboom.words", words.toString());
        server = TestSupport.startServer(null);
        // Cleared straight after start, so the override does not reach other tests.
        System.clearProperty("taboom.words");
        // A fresh singleton state, so the version from the first start cannot satisfy the wait for
        // 17.
        TestSupport.resetSingletons();
        UpdateActivity newer = openAbout(17);
        assertTrue(newer.findViewById(R.id.update_btn).isShown());
        assertEquals("A new version is available.", ((TextView) newer.findViewById(R.id.version_desc_tv)).getText().toString());
        TestSupport.tap(newer, R.id.update_btn);
        // Update opens the store page for the app's package.
        assertEquals("market://details?id=fou.by.com.taboom", shadowOf(newer).getNextStartedActivity().getDataString());
    }
}
