/*
 * Walks one new user through every screen reachable from the launch screen, in a single test. Each
 * started activity is followed with TestSupport.follow, and each dialog is found with
 * ShadowDialog. Every tap goes through tap(View), which idles for the click debounce and fails if
 * the view is hidden or smaller than a 24 dp touch target. The stub server uses one fixed address
 * that puts the consent screen on its EU path. The launch screen stays alive throughout, and each
 * branch starts from it.
 */
package fou.by.com.taboom;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.shawnlin.numberpicker.NumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import consent.ui.ConsentActivity;
import server.WordServer;

/**
 * Every screen opened as a new user reaches it from the launch screen: the consent's age and
 * consent steps, the menu, the game setup's three tabs, the game with its turn prompt, pause and
 * quit dialogs and results, the team stats and the report screen, the card submit screen with its
 * text input, the vote screen, the About screen and the five help pages. A missing resource throws
 * while a screen inflates.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
    private WordServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // The same address as the EU row of ConsentLocationTest; the consent part below waits for
        // isEu.
        server = TestSupport.startServer("192.0.2.10");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Lets the click debounce pass, then taps the view, which must have room for a finger (24 dp). */
    private static void tap(View view) {
        TestSupport.idle();
        // 24 dp in pixels: 24 at density 1, 48 at density 2.
        float finger = 24 * view.getResources().getDisplayMetrics().density;
        assertTrue(view + " is too small to tap", view.isShown() && view.getWidth() >= finger && view.getHeight() >= finger);
        // performClick runs the listener directly, so the visibility and size check above stands
        // in for a real touch.
        view.performClick();
        TestSupport.idle();
    }

    private static void tap(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    private static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        // An id missing from the current layout reads as not shown instead of throwing.
        return view != null && view.isShown();
    }

    private static Dialog shownDialog() {
        // The most recently shown dialog; one that has been dismissed fails the isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    /** Opens the help page that `from`'s button starts, checks it is the page titled `title`, and closes it. */
    private static void help(Activity from, int button, String title) {
        tap(from, button);
        HelpActivity help = TestSupport.follow(from, HelpActivity.class).get();
        // The title must appear as a whole line in the page's texts, hence the newline.
        assertTrue(title, TestSupport.texts(help.getWindow().getDecorView()).contains(title + "\n"));
        tap(help, R.id.exit_help);
        assertTrue(help.isFinishing());
    }

    @Test
    public void everyScreenFromTheLaunchScreen() {
        MainActivity2 launch = Robolectric.buildActivity(MainActivity2.class, TestSupport.launcherIntent()).setup().get();
        // A new user is asked for consent first, so only the consent request is waited for here.
        TestSupport.idleUntil(() -> shadowOf(launch).peekNextStartedActivityForResult() != null);

        // Consent, as a new user in the EU: the age step, then the consent step.
        Intent consentIntent = shadowOf(launch).getNextStartedActivityForResult().intent;
        ConsentActivity consent = Robolectric.buildActivity(ConsentActivity.class, consentIntent).setup().get();
        // Waits until the location lookup marks the user as in the EU, so the consent step follows
        // the age step.
        TestSupport.idleUntil(() -> AppController.getInstance().getConsentManager().loadConsent().isEu());
        NumberPicker picker = consent.findViewById(R.id.numberPicker);
        // 1990 is an adult birth year, so on the EU path the consent step appears instead of the
        // screen finishing.
        picker.smoothScrollToPosition(Arrays.asList(picker.getDisplayedValues()).indexOf("1990"));
        TestSupport.drawUntil(consent, () -> consent.findViewById(R.id.consentActionBtn).isEnabled());
        tap(consent, R.id.consentActionBtn);
        assertTrue(shown(consent, R.id.consent_layout));
        tap(consent, R.id.acceptAllBtn);
        assertTrue(consent.isFinishing());
        shadowOf(launch).receiveResult(consentIntent, shadowOf(consent).getResultCode(), shadowOf(consent).getResultIntent());
        TestSupport.idleUntil(() -> shown(launch, R.id.buttons_layout));

        help(launch, R.id.kanonesBtn, "How to play");

        tap(launch, R.id.info_img);
        // Each follow builds the activity the given screen started last, so every branch taps and
        // then follows before the next tap.
        UpdateActivity about = TestSupport.follow(launch, UpdateActivity.class).get();
        assertTrue(shown(about, R.id.app_version_tv));
        tap(about, R.id.close_btn);
        assertTrue(about.isFinishing());

        tap(launch, R.id.getWordsBtn);
        CardApproveActivity vote = TestSupport.follow(launch, CardApproveActivity.class).get();
        // The vote screen's like_layout and the submit screen's language_tv below are waited for,
        // not checked at once.
        TestSupport.idleUntil(() -> shown(vote, R.id.like_layout));
        help(vote, R.id.appr_help_img, "Vote on cards");

        tap(launch, R.id.addWordBtn);
        WordSendActivity send = TestSupport.follow(launch, WordSendActivity.class).get();
        TestSupport.idleUntil(() -> shown(send, R.id.language_tv));
        // Tapping the main word field opens the separate text input screen.
        tap(send, R.id.main_word);
        TextInputActivity input = TestSupport.follow(send, TextInputActivity.class).get();
        assertTrue(shown(input, R.id.saveBtn));
        tap(input, R.id.cancel_btn);
        assertTrue(input.isFinishing());
        help(send, R.id.help_button, "Add a card");

        // Game setup: the words first, as a new user gets them, then the other two tabs.
        tap(launch, R.id.startBtn);
        MainActivity setup = TestSupport.follow(launch, MainActivity.class).get();
        tap(setup, R.id.check_cards_tv);
        // The language list opens as a dialog, which is waited for until it shows.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        RecyclerView languages = shownDialog().findViewById(R.id.list_view);
        // Downloads the first listed language; the wait below checks that words reached the en
        // store, which the game needs.
        tap(languages.getChildAt(0).findViewById(R.id.download_img));
        TestSupport.idleUntil(() -> AppController.getInstance().getCache().getWordCount("en") > 0);
        TabLayout tabs = setup.findViewById(R.id.tabs_layout);
        tabs.getTabAt(1).select();
        TestSupport.idle();
        assertTrue(shown(setup, R.id.button_pos));
        tabs.getTabAt(2).select();
        TestSupport.idle();
        assertTrue(shown(setup, R.id.gyros_seekbar));
        // One round keeps the game short.
        SeekBar rounds = setup.findViewById(R.id.tv_gyroi_seekbar);
        // Steps left until the progress is 1, whatever the starting value.
        while (rounds.getProgress() > 1) {
            rounds.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        }
        help(setup, R.id.available_cards_layout, "Game options");

        // The game: the results screen between turns, a word, help, the pause and quit dialogs.
        tap(setup, R.id.fab);
        GameActivity game = TestSupport.follow(setup, GameActivity.class).get();
        assertTrue(shown(game, R.id.title_texview));
        tap(game, R.id.main_layout);
        help(game, R.id.help_btn, "The game screen");
        tap(game, R.id.positive);
        tap(game, R.id.pause_button);
        // Each shownDialog call fetches the latest dialog again, so the cancel tap reaches
        // whichever dialog the info icon left showing.
        tap(shownDialog(), R.id.infoimg);
        tap(shownDialog(), R.id.cancel_btn);
        // With one round set above, two turns, one per team, end the game.
        timeUp(game);
        assertTrue("the next team's prompt", shown(game, R.id.title_texview));
        tap(game, R.id.main_layout);
        timeUp(game);
        assertTrue("the game's results", shown(game, R.id.winners_layout));

        // Team stats, and the report screen from a played card.
        tap(game, R.id.pause_button);
        TeamStatsActivity stats = TestSupport.follow(game, TeamStatsActivity.class).get();
        RecyclerView cards = stats.findViewById(R.id.recycler_view);
        // The first card row's report link opens a dialog whose action button starts
        // ReportActivity.
        tap(cards.getChildAt(0).findViewById(R.id.report_tv));
        tap(shownDialog(), R.id.dialog_action_btn);
        ReportActivity report = TestSupport.follow(stats, ReportActivity.class).get();
        assertTrue(shown(report, R.id.title_tv));
    }

    private static void timeUp(GameActivity game) {
        long seconds = Long.parseLong(((TextView) game.findViewById(R.id.timer_tv)).getText().toString());
        // Runs the clock one second past the seconds left, so 180 s left gives 181 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds + 1));
        TestSupport.idle();
        // A second idle runs the tasks that the first idle's callbacks posted.
        TestSupport.idle();
    }

    /**
     * Lets dialogs use the same size-checked tap as activities.
     */
    private static void tap(Dialog dialog, int id) {
        tap(dialog.findViewById(id));
    }
}
