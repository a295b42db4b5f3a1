/*
 * Drives two starts of MainActivity2 in one process. The first start waits for either the menu or
 * the consent request, completes the consent screen, hands its result back, and is then destroyed.
 * The second start must reach the menu without asking again. The server address and birth year
 * come from the taboom.location and taboom.birthYear system properties, so the host can run the
 * same test for other places and ages.
 */
package fou.by.com.taboom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.shawnlin.numberpicker.NumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import consent.ui.ConsentActivity;
import server.WordServer;

/**
 * The app's start as its host gives it: the stub server up, the address settings pointed at it,
 * MainActivity2 launched from the manifest's launcher intent and idled until its menu shows. A
 * first start passes the consent screen as a new user would (birth year from taboom.birthYear);
 * a second start in the same process reads the stored preferences, goes straight to the menu and
 * reopens the word store the first one closed. Prints each screen's
 * texts and writes target/launch-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {
    /**
     * Started in setUp with the taboom.location address and stopped after each run.
     */
    private WordServer server;

    @Before
    public void setUp() throws Exception {
        // Fresh singletons, so the first launch really is a first start.
        TestSupport.resetSingletons();
        server = TestSupport.startServer(System.getProperty("taboom.location"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ActivityController<MainActivity2> launch() {
        Intent intent = TestSupport.launcherIntent();
        // Checks that the manifest's launcher intent still targets MainActivity2.
        assertEquals(MainActivity2.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity2.class, intent).setup();
    }

    @Test
    public void firstStartPassesConsentThenSecondStartOpensTheMenu() throws Exception {
        ActivityController<MainActivity2> first = launch();
        MainActivity2 main = first.get();
        // Waiting for either outcome means a start that skips consent fails on the assertion below
        // rather than on the wait.
        TestSupport.idleUntil(() -> TestSupport.menuShown(main) || shadowOf(main).peekNextStartedActivityForResult() != null);
        assertFalse("a first start asks for consent", TestSupport.menuShown(main));

        Intent consentIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        ConsentActivity consent = Robolectric.buildActivity(ConsentActivity.class, consentIntent).setup().get();
        TestSupport.idle();
        System.out.println("== Consent screen\n" + TestSupport.texts(consent.getWindow().getDecorView()));
        NumberPicker picker = consent.findViewById(R.id.numberPicker);
        // Position of the birth year among the picker's displayed values; 1990 is used when the
        // property is unset.
        int year = Arrays.asList(picker.getDisplayedValues()).indexOf(System.getProperty("taboom.birthYear", "1990"));
        picker.smoothScrollToPosition(year);
        TestSupport.drawUntil(consent, () -> consent.findViewById(R.id.consentActionBtn).isEnabled());
        TestSupport.click(consent, R.id.consentActionBtn);
        // Whether an accept step follows the age step depends on the location and age, so it is
        // tapped only if the screen is still open.
        if (!consent.isFinishing()) {
            System.out.println("== Consent step\n" + TestSupport.texts(consent.getWindow().getDecorView()));
            TestSupport.click(consent, R.id.acceptAllBtn);
        }
        assertTrue(consent.isFinishing());
        // The result is handed over by hand, because Robolectric does not pass results between
        // activities.
        shadowOf(main).receiveResult(consentIntent, shadowOf(consent).getResultCode(), shadowOf(consent).getResultIntent());
        TestSupport.idleUntil(() -> TestSupport.menuShown(main));
        // Takes the first activity through its full teardown before the second start.
        first.pause().stop().destroy();

        ActivityController<MainActivity2> second = launch();
        MainActivity2 again = second.get();
        TestSupport.idleUntil(() -> TestSupport.menuShown(again));
        // No activity was started for a result, so the stored consent was reused.
        assertEquals(null, shadowOf(again).peekNextStartedActivityForResult());
        String texts = TestSupport.texts(again.getWindow().getDecorView());
        System.out.println("== Launch screen\n" + texts);
        for (String button : new String[]{"Start", "Rules", "Get words", "Add word"}) {
            // The trailing newline keeps a label from matching only the start of a longer text.
            assertTrue(button, texts.contains(button + "\n"));
        }
        TestSupport.screenshot(again, "target/launch-screen.png");
        // The word store closed with the first start opens again for the second.
        assertEquals(2, AppController.getInstance().getCache().getLanguages().size());
    }
}
