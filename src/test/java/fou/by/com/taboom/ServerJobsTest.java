/*
 * Each test resets the app's singletons, starts the stub word server in-process and then drives
 * real screens by taps, checking views, toasts, the local word cache and what the server recorded.
 * The server field is shared by every helper: setUp starts it, tearDown stops it, and the outage
 * tests stop it partway through. The report flow is built from helpers that must run in order,
 * because the report screen is reached only from a finished turn: teamStats records the turn,
 * reasons opens the first card's dialog, report picks a reason, and submit or refused ends it.
 * Assertions on toasts compare counts taken before and after an action, so each error is proven to
 * have been shown exactly once.
 */
package fou.by.com.taboom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.prefs.PrefsConsentStorage;
import app.support.PreferenceStore;
import app.support.StateListener;
import fou.by.com.taboom.game.Card;
import fou.by.com.taboom.game.GameState;
import fou.by.com.taboom.game.Round;
import fou.by.com.taboom.game.Tokens;
import server.WordServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The jobs that talk to the word server, each driven from its real screen with the stub server
 * in-process: the game setup's language download, "check cards" with its update dialog, a card
 * submitted and then voted on, a card reported from the team stats, each kind of report with the
 * report screen's checks, and every one of these screens with the server down.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerJobsTest {
    /**
     * The stub server for this test. Tests that stop it early still leave tearDown to call stop on
     * it a second time.
     */
    private WordServer server;

    @Before
    public void setUp() throws Exception {
        // Reset first, so each test begins with no game, token or cache state left over from an
        // earlier test.
        TestSupport.resetSingletons();
        // Started before any screen launches, so the app's first requests already reach it.
        server = TestSupport.startServer(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * For tests that only need the menu activity, not the controller that can pause or stop it.
     */
    private static MainActivity2 launchToMenu() {
        return launch().get();
    }

    /** A returning user (age, location and consent stored) starts the app and reaches the menu. */
    private static ActivityController<MainActivity2> launch() {
        // The answers are written to preferences before the launch, so the app finds them already
        // stored.
        Context app = RuntimeEnvironment.getApplication();
        PrefsConsentStorage stored = new PrefsConsentStorage(new PreferenceStore(app));
        stored.setAge(1990);
        stored.setLocation(0);
        stored.setConsentString("1,1,2");
        return TestSupport.launchToMenu();
    }

    /** Taps a view as a user would: one big enough to tap, after the shared click debounce has passed. */
    private static void tap(View view) {
        // Idling first lets earlier posted work and the debounce finish, so the click is not
        // swallowed.
        TestSupport.idle();
        // performClick would fire even on a collapsed or unlaid-out view, so the size check fails
        // the test for a button a user could not actually hit.
        assertTrue("too small to tap: " + view.getWidth() + "x" + view.getHeight(), view.getWidth() > 1 && view.getHeight() > 1);
        view.performClick();
        // Idling afterwards runs whatever the click posted, such as a started activity or a shown
        // dialog.
        TestSupport.idle();
    }

    private static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already have been dismissed, so it is checked before the caller
        // uses it.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The row view of a list dialog whose text is `text`. */
    private static View row(Dialog dialog, int textId, String text) {
        ViewGroup list = dialog.findViewById(R.id.list_view);
        // Only rows currently laid out as children are searched, so a row scrolled out of view is
        // reported as not listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(textId);
            if (label.getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        // The message lists every label that was shown, which makes a renamed or missing language
        // easy to spot.
        throw new AssertionError(text + " not listed in " + TestSupport.texts(list));
    }


    /** Fills a field of the card form through the text input screen it opens, as the user types it there. */
    private static void fill(WordSendActivity form, int fieldId, String text) {
        // Tapping a field does not edit it in place; it starts the text input screen for a result,
        // which Robolectric records rather than runs.
        tap(form.findViewById(fieldId));
        Intent request = shadowOf(form).getNextStartedActivityForResult().intent;
        // The input screen is built from the very intent the form sent, so it receives the same
        // extras the real flow would give it.
        TextInputActivity input = Robolectric.buildActivity(TextInputActivity.class, request).setup().get();
        ((EditText) input.findViewById(R.id.text_input_editext)).setText(text);
        tap(input.findViewById(R.id.saveBtn));
        assertTrue(input.isFinishing());
        // Robolectric does not route results between activities, so the input screen's result is
        // fed back to the form by hand.
        shadowOf(form).receiveResult(request, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
    }

    /** The server's pending cards of a language, as a fresh voter would get them. */
    private String pendingCards(String lang) throws Exception {
        // Asked over plain HTTP on the server's own port, bypassing the app, so the assertions see
        // what the server stored rather than what a screen shows.
        URL url = new URL("http://127.0.0.1:" + server.getPort() + "/data/get_data_for_approve.php?lang=" + lang);
        try (InputStream in = url.openStream()) {
            // The cards sit under respArray.cards; they are returned as text for the caller to
            // parse into a JSONArray.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("respArray").getJSONArray("cards").toString();
        }
    }

    private static String texts(Activity activity) {
        // Only the activity's window is read; a dialog has its own window, so dialog text is left
        // out.
        return TestSupport.texts(activity.getWindow().getDecorView());
    }


    /** The word download the game setup starts, here for a language the test needs words in. */
    private static void downloadWords(String lang) {
        // A one-element array, so the anonymous listener can write a flag that the wait loop
        // reads.
        boolean[] done = {false};
        WebApi.downloadCards(lang, new StateListener() {
            public void onDone() {
            }

            public void onStatus(boolean success) {
                // Only a successful status sets the flag, so a failed download never ends the wait
                // as if it had succeeded.
                done[0] = success;
            }
        });
        TestSupport.idleUntil(() -> done[0]);
    }

    /**
     * A finished turn as the game records it (Round over the stored words: the first card found,
     * the second lost), then the team's stats as the results screen opens them.
     */
    private static TeamStatsActivity teamStats() {
        // The round draws from every cached word, so the words must be downloaded before this is
        // called or there are no cards to play.
        Round round = new Round(AppController.getInstance().getCache().getAllWords());
        round.setSettings(GameState.getInstance().getSettings());
        round.nextWord();
        // Answer codes 1 then 2 give the two outcomes the stats screen lists, one for each card
        // drawn.
        round.recordAnswer(1);
        round.nextWord();
        round.recordAnswer(2);
        Context app = RuntimeEnvironment.getApplication();
        // The intent carries no extras, so the stats screen builds its list from the shared game
        // state that the round just filled.
        TeamStatsActivity stats = Robolectric.buildActivity(TeamStatsActivity.class, new Intent(app, TeamStatsActivity.class)).setup().get();
        TestSupport.idle();
        return stats;
    }

    /** Opens the report dialog of the team's first card. */
    private static Dialog reasons(TeamStatsActivity stats) {
        // Child 0 is the first laid-out row, which firstCard assumes is team 0's first card.
        RecyclerView cards = stats.findViewById(R.id.recycler_view);
        tap(cards.getChildAt(0).findViewById(R.id.report_tv));
        return latestDialog();
    }

    /** Reports the team's first card for the reason at `reason` in the report dialog. */
    private static ReportActivity report(TeamStatsActivity stats, int reason) {
        Dialog reasons = reasons(stats);
        // The reason text comes from the same string array the dialog lists, so the row match
        // follows the app's own wording.
        String text = stats.getResources().getStringArray(R.array.report_reasons)[reason];
        tap(row(reasons, R.id.text1, text).findViewById(R.id.text1));
        tap(reasons.findViewById(R.id.dialog_action_btn));
        ReportActivity report = TestSupport.follow(stats, ReportActivity.class).get();
        // Confirms that the report screen opened for the chosen reason, not for a default one.
        assertEquals(text, ((TextView) report.findViewById(R.id.action_tv)).getText().toString());
        return report;
    }

    private static Card firstCard() {
        // The card that the stats list shows first, and the one every report in these tests refers
        // to.
        return GameState.getInstance().getSettings().getTeam(0).getCards().get(0);
    }

    private static void comment(ReportActivity report, String text) {
        ((EditText) report.findViewById(R.id.editext)).setText(text);
    }

    /** Submits the report and waits until the server has `count` reports; returns the last. */
    private Map<String, String> submit(ReportActivity report, int count) {
        // Submitting does nothing until the main looper is idled; the screen finishes only once
        // the send has succeeded, which is what the wait relies on.
        tap(report.findViewById(R.id.submit_btn));
        TestSupport.idleUntil(report::isFinishing);
        // The server keeps every report for the whole test, so count is cumulative: a third report
        // passes 3 and reads index 2.
        assertEquals(count, server.getReports().size());
        return server.getReports().get(count - 1);
    }

    /** A tap that the screen refuses: nothing is sent and the screen stays open. */
    private void refused(ReportActivity report) {
        // Both checks are needed: a refused tap must neither close the screen nor hide the button
        // while it waits for the server.
        tap(report.findViewById(R.id.submit_btn));
        TestSupport.idle();
        assertEquals(false, report.isFinishing());
        assertEquals(View.VISIBLE, report.findViewById(R.id.submit_btn).getVisibility());
    }

    private static float weight(Activity activity, int id) {
        // The difficulty bars are sized by layout weight, so a weight equals that difficulty's
        // share of the words, for example 7 of 19 is about 0.368.
        return ((LinearLayout.LayoutParams) activity.findViewById(id).getLayoutParams()).weight;
    }

    @Test
    public void gameSetupDownloadsGreekAndTheBarsCountIt() throws Exception {
        MainActivity2 menu = launchToMenu();
        tap(menu.findViewById(R.id.startBtn));
        MainActivity main = TestSupport.follow(menu, MainActivity.class).get();
        TextView language = main.findViewById(R.id.language_tv);
        assertEquals("English", language.getText().toString());
        // After the reset the cache holds no English words, so the setup screen shows its empty
        // notice.
        assertEquals("no English words yet", View.VISIBLE, main.findViewById(R.id.no_words_tv).getVisibility());

        tap(language);
        Dialog picker = latestDialog();
        tap(row(picker, R.id.text1, "Greek").findViewById(R.id.text1));
        // Picking a language that is not yet cached turns the dialog's action into Download.
        assertEquals(main.getString(R.string.download), ((TextView) picker.findViewById(R.id.dialog_action_btn)).getText().toString());
        tap(picker.findViewById(R.id.dialog_action_btn));
        // The label switches only after the download ends, so waiting on it waits for the whole
        // job.
        TestSupport.idleUntil(() -> language.getText().toString().equals("Greek"));

        // The stub server's 19 Greek words split 7 easy, 6 medium and 6 hard, which gives the
        // three weights 7/19, 6/19 and 6/19.
        assertEquals(19, AppController.getInstance().getCache().getWordCount("el"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ctv_tv).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.no_words_tv).getVisibility());
        assertEquals(7 / 19f, weight(main, R.id.perc_easy_tv), 0.001f);
        assertEquals(6 / 19f, weight(main, R.id.perc_med_tv), 0.001f);
        assertEquals(6 / 19f, weight(main, R.id.perc_hard_tv), 0.001f);
        // The chosen language is stored as its code under "lang", so it is still the selection on
        // the next launch.
        assertEquals("el", AppController.getInstance().getPref("lang", ""));
    }

    @Test
    public void checkCardsFindsUpdatesAndTheDialogDownloadsThem() throws Exception {
        MainActivity2 menu = launchToMenu();
        tap(menu.findViewById(R.id.startBtn));
        MainActivity main = TestSupport.follow(menu, MainActivity.class).get();
        tap(main.findViewById(R.id.check_cards_tv));
        // The update check runs in the background; its dialog appears only after the server
        // answers.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CardUpdateDialog);
        Dialog updates = latestDialog();
        // One line for each text view, in order: the title, Close, then one row for each language
        // that has updates.
        assertEquals("Card updates\nClose\nEnglish\nGreek\n", TestSupport.texts(updates.getWindow().getDecorView()));

        tap(row(updates, R.id.tv_lang, "English").findViewById(R.id.download_img));
        RecyclerView list = updates.findViewById(R.id.list_view);
        // The downloaded language's row leaves the list, so the wait ends when one row remains.
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 1);
        // With 20 English words split 7, 7 and 6, the bars become 0.35, 0.35 and 0.30.
        assertEquals(20, AppController.getInstance().getCache().getWordCount("en"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ctv_tv).getVisibility());
        assertEquals(7 / 20f, weight(main, R.id.perc_easy_tv), 0.001f);
        assertEquals(7 / 20f, weight(main, R.id.perc_med_tv), 0.001f);
        assertEquals(6 / 20f, weight(main, R.id.perc_hard_tv), 0.001f);

        tap(updates.findViewById(R.id.cancel_btn));
        tap(main.findViewById(R.id.check_cards_tv));
        // The second dialog must be a new one; otherwise the wait would end at once on the first
        // dialog, which was already closed.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CardUpdateDialog && ShadowDialog.getLatestDialog() != updates);
        assertEquals("English is up to date", "Card updates\nClose\nGreek\n", TestSupport.texts(latestDialog().getWindow().getDecorView()));
    }

    @Test
    public void aFailedUpdateDownloadKeepsTheLanguageInUse() throws Exception {
        // Set before the launch, so the setup screen opens in Greek.
        AppController.getInstance().setPref("lang", "el");
        MainActivity2 menu = launchToMenu();
        tap(menu.findViewById(R.id.startBtn));
        MainActivity main = TestSupport.follow(menu, MainActivity.class).get();
        assertEquals("Greek", ((TextView) main.findViewById(R.id.language_tv)).getText().toString());
        tap(main.findViewById(R.id.check_cards_tv));
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CardUpdateDialog);
        // Stopped after the update list has arrived, so only the download itself fails.
        server.stop();
        // The count taken before the tap lets errorShown prove that exactly one toast followed.
        int toasts = ShadowToast.shownToastCount();
        tap(row(latestDialog(), R.id.tv_lang, "English").findViewById(R.id.download_img));
        errorShown(toasts, main.getString(R.string.connection_or_update));
        // A failed download must not switch the game to the language it was fetching.
        assertEquals("el", GameState.getInstance().getLanguageValue(true));
    }

    @Test
    public void submittedCardShowsUpForVotingAndTakesAThumbsUp() throws Exception {
        MainActivity2 menu = launchToMenu();
        tap(menu.findViewById(R.id.addWordBtn));
        WordSendActivity form = TestSupport.<WordSendActivity>follow(menu, WordSendActivity.class).get();
        // The language label becomes visible only once the form has loaded its language list.
        TestSupport.idleUntil(() -> form.findViewById(R.id.language_tv).getVisibility() == View.VISIBLE);
        assertEquals("English", ((TextView) form.findViewById(R.id.language_tv)).getText().toString());
        // Each word goes to the field at the same index: the main word first, then the five clues.
        String[] words = {"Kite", "wind", "string", "fly", "sky", "tail"};
        int[] fields = {R.id.main_word, R.id.word1, R.id.word2, R.id.word3, R.id.word4, R.id.word5};
        for (int i = 0; i < fields.length; i++) {
            fill(form, fields[i], words[i]);
        }
        fill(form, R.id.nickname, "Tester");
        // Normal difficulty is stored on the server as diff 2, as the check on the Kite card at
        // the end shows.
        tap(form.findViewById(R.id.diff_temp_normal));
        tap(form.findViewById(R.id.send_layout));
        // Sending is asynchronous; the success toast marks its end.
        TestSupport.idleUntil(() -> ShadowToast.showedToast(form.getString(R.string.add_success)));
        // A sent card costs one token, taking the count from 5 to 4.
        assertEquals("4", ((TextView) form.findViewById(R.id.available_tv)).getText().toString());
        // The form is cleared after a successful send, ready for another card.
        assertEquals("", ((TextView) form.findViewById(R.id.main_word)).getText().toString());
        tap(form.findViewById(R.id.back_button));
        assertTrue(form.isFinishing());

        tap(menu.findViewById(R.id.getWordsBtn));
        CardApproveActivity vote = TestSupport.<CardApproveActivity>follow(menu, CardApproveActivity.class).get();
        TextView up = vote.findViewById(R.id.thumbsup_tv);
        TextView down = vote.findViewById(R.id.thumbdown_tv);
        // The vote buttons are enabled only once a card is shown, so the wait covers both the
        // fetch and the card being drawn.
        TestSupport.drawUntil(vote, () -> texts(vote).contains("Snowman\n") && vote.findViewById(R.id.thumbs_up_layout).isEnabled());
        // Snowman starts with 2 up and 1 down (3 up after this vote, as checked at the end); 2 of
        // 3 shows as 66%, and the down share shows 34%, so the two add up to 100.
        assertEquals("66% 34%", up.getText() + " " + down.getText());
        tap(vote.findViewById(R.id.thumbs_up_layout));
        TestSupport.drawUntil(vote, () -> texts(vote).contains("Bicycle\n") && vote.findViewById(R.id.thumbs_down_layout).isEnabled());
        tap(vote.findViewById(R.id.thumbs_down_layout));
        // The card just submitted comes third, after the two cards the stub server already had.
        TestSupport.drawUntil(vote, () -> texts(vote).contains("Kite\n") && vote.findViewById(R.id.thumbs_up_layout).isEnabled());
        String card = texts(vote);
        // The creator reads "tester" although "Tester" was typed; the server's record at the end
        // holds the same lowercase name.
        for (String text : new String[]{"wind", "string", "fly", "sky", "tail", "tester", "Votes: 0", "0%"}) {
            assertTrue(text + " in " + card, card.contains(text + "\n"));
        }
        tap(vote.findViewById(R.id.thumbs_up_layout));
        // After the last pending card, the screen switches to its no-cards layout.
        TestSupport.drawUntil(vote, () -> vote.findViewById(R.id.no_cards_layout).getVisibility() == View.VISIBLE);
        assertEquals(vote.getString(R.string.card_approved), ((TextView) vote.findViewById(R.id.status_tv)).getText().toString());
        assertEquals("1", ((TextView) vote.findViewById(R.id.approves_counter_tv)).getText().toString());

        // The server's pending list must agree with the three votes cast on screen.
        JSONArray pending = new JSONArray(pendingCards("en"));
        JSONObject kite = pending.getJSONObject(2);
        // Kite: difficulty 2 from Normal, with the single thumbs up it just received.
        assertEquals("Kite 2 tester 1 0", kite.getString("main") + " " + kite.getInt("diff") + " " + kite.getString("creator")
                + " " + kite.getInt("vote_up") + " " + kite.getInt("vote_down"));
        assertEquals("3 up 1 down", 3, pending.getJSONObject(0).getInt("vote_up"));
        assertEquals("0 up 1 down", 1, pending.getJSONObject(1).getInt("vote_down"));
    }

    @Test
    public void cardFromTeamStatsIsReported() throws Exception {
        launchToMenu();
        // Without the download the cache would be empty and the round would have no cards.
        downloadWords("en");
        TeamStatsActivity stats = teamStats();
        String shown = texts(stats);
        assertTrue(shown, shown.contains(firstCard().getMain() + "\n"));

        ReportActivity report = report(stats, 0);
        // Spaces at both ends and in the middle; the comment sent to the server is trimmed and its
        // runs of spaces collapsed to one.
        comment(report, "  typo   in clue ");
        Map<String, String> sent = submit(report, 1);
        assertEquals(String.valueOf(firstCard().getId()), sent.get("word_id"));
        assertEquals("en 0 typo in clue", sent.get("word_lang") + " " + sent.get("report_reason") + " " + sent.get("report_comments"));
        assertEquals(report.getString(R.string.report_sent), ShadowToast.getTextOfLatestToast());
        // One report costs one token, 5 down to 4.
        assertEquals(4, Tokens.getInstance().getAvailable());

        // a reason picked in a dialog closed unconfirmed: the next dialog shows and sends the first
        String[] names = stats.getResources().getStringArray(R.array.report_reasons);
        Dialog closed = reasons(stats);
        // names[3] is chosen in this dialog, but the dialog is closed without confirming.
        tap(row(closed, R.id.text1, names[3]).findViewById(R.id.text1));
        tap(closed.findViewById(R.id.cancel_btn));
        tap(reasons(stats).findViewById(R.id.dialog_action_btn));
        report = TestSupport.follow(stats, ReportActivity.class).get();
        assertEquals(names[0], ((TextView) report.findViewById(R.id.action_tv)).getText().toString());
        // The second report joins the first on the server, so submit waits for 2.
        assertEquals("0", submit(report, 2).get("report_reason"));
    }

    /** A vote cut off by leaving the screen is sent on return; the last card leaves with its improve button. */
    @Test
    public void votingThroughAStopAndOffTheLastCard() throws Exception {
        // Sent to the server before the app starts, these two votes (one up, one down) on card 102
        // are what make the second card show 50% 50% below.
        for (String value : new String[]{"1", "0"}) {
            new URL("http://127.0.0.1:" + server.getPort() + "/data/card_vote.php?lang=en&id=102&vote=" + value).openStream().close();
        }
        MainActivity2 menu = launchToMenu();
        tap(menu.findViewById(R.id.getWordsBtn));
        ActivityController<CardApproveActivity> screen = TestSupport.follow(menu, CardApproveActivity.class);
        CardApproveActivity vote = screen.get();
        TestSupport.drawUntil(vote, () -> texts(vote).contains("Snowman\n") && vote.findViewById(R.id.thumbs_up_layout).isEnabled());
        // Idled once first so the debounce has passed; the click itself is not followed by an
        // idle.
        TestSupport.idle();
        // A direct click with no idle afterwards, so the vote is still pending when the screen
        // stops.
        vote.findViewById(R.id.thumbs_up_layout).performClick();
        screen.pause().stop(); // home, with the vote in flight
        TestSupport.idle();
        // On return the held vote is sent and the next card appears, which is why the wait below
        // looks for Bicycle.
        screen.restart().resume();
        TestSupport.drawUntil(vote, () -> texts(vote).contains("Bicycle\n") && vote.findViewById(R.id.thumbs_down_layout).isEnabled());

        View improve = vote.findViewById(R.id.improve_btn);
        assertEquals("50% 50%", ((TextView) vote.findViewById(R.id.thumbsup_tv)).getText() + " " + ((TextView) vote.findViewById(R.id.thumbdown_tv)).getText());
        assertEquals(View.VISIBLE, improve.getVisibility());
        // frames run only as the clock moves, so the leave animation is seen frame by frame
        View status = vote.findViewById(R.id.status_tv);
        boolean[] improvableWhileLeaving = {false};
        // With the choreographer paused, frames advance only as the clock moves, so each idle step
        // of the wait below sees one frame of the leave animation.
        ShadowChoreographer.setPaused(true);
        TestSupport.idle();
        vote.findViewById(R.id.thumbs_down_layout).performClick();
        TestSupport.idleUntil(() -> {
            Animation leave = status.getAnimation();
            // ORed in on every frame, so a single frame that shows the improve button during the
            // leave animation fails the test.
            improvableWhileLeaving[0] |= leave != null && leave.hasStarted() && !leave.hasEnded() && improve.getVisibility() == View.VISIBLE;
            return vote.findViewById(R.id.no_cards_layout).getVisibility() == View.VISIBLE;
        });
        // Unpaused again so later tests run their frames normally.
        ShadowChoreographer.setPaused(false);
        assertFalse("improve offered for a card that has left", improvableWhileLeaving[0]);
    }

    @Test
    public void eachReportKindIsCheckedThenSent() throws Exception {
        launchToMenu();
        downloadWords("en");
        TeamStatsActivity stats = teamStats();

        // 1: the comment is optional
        Map<String, String> sent = submit(report(stats, 1), 1);
        // No comment typed, so the empty comment follows the reason code: "1 ".
        assertEquals("1 ", sent.get("report_reason") + " " + sent.get("report_comments"));

        // 2: a new difficulty, refused while it is the card's own
        ReportActivity difficulty = report(stats, 2);
        // Difficulties run from 1 to 3 and map to label index diff minus 1.
        int own = firstCard().getDiff();
        int[] labels = {R.id.diff_temp_easy, R.id.diff_temp_normal, R.id.diff_temp_hard};
        assertEquals("the card's own difficulty is not offered", View.GONE, difficulty.findViewById(labels[own - 1]).getVisibility());
        // No new difficulty has been picked yet, so the screen refuses to send.
        refused(difficulty);
        // The farthest other level: 3, unless the card is already 3, in which case 1; for example
        // own 2 gives 3.
        int other = own == 3 ? 1 : 3;
        tap(difficulty.findViewById(labels[other - 1]));
        sent = submit(difficulty, 2);
        // For this reason the chosen difficulty travels in the comments field.
        assertEquals("2 " + other, sent.get("report_reason") + " " + sent.get("report_comments"));

        // 3: a comment is required
        ReportActivity described = report(stats, 3);
        // A comment made only of spaces counts as empty and is refused.
        comment(described, "   ");
        refused(described);
        comment(described, "clue gives it away");
        sent = submit(described, 3);
        assertEquals("3 clue gives it away", sent.get("report_reason") + " " + sent.get("report_comments"));
        assertEquals(String.valueOf(firstCard().getId()), sent.get("word_id"));
        // Each of the three reports took one token, 5 down to 2.
        assertEquals("three reports sent, three tokens spent", 2, Tokens.getInstance().getAvailable());
    }

    @Test
    public void withTheServerDownEachScreenShowsItsErrorOnceAndStaysUsable() throws Exception {
        // The first launch runs while the server is up, so the English words it downloads are
        // cached before the outage.
        ActivityController<MainActivity2> first = launch();
        downloadWords("en");
        first.pause().stop().destroy();
        server.stop();
        // The reset comes after the server stops, so the next launch starts fresh against a server
        // that no longer answers.
        TestSupport.resetSingletons();

        // the launch: the settings download fails without a word, the menu still opens
        int toasts = ShadowToast.shownToastCount();
        MainActivity2 menu = launchToMenu();
        // The failed settings download at launch must not show a toast.
        assertEquals(toasts, ShadowToast.shownToastCount());

        // game setup: a language download, then "check cards"
        tap(menu.findViewById(R.id.startBtn));
        MainActivity main = TestSupport.follow(menu, MainActivity.class).get();
        TextView language = main.findViewById(R.id.language_tv);
        tap(language);
        Dialog picker = latestDialog();
        tap(row(picker, R.id.text1, "Greek").findViewById(R.id.text1));
        tap(picker.findViewById(R.id.dialog_action_btn));
        // Each errorShown returns the new count, so each later check counts only from the screen
        // before it.
        toasts = errorShown(toasts, main.getString(R.string.connection_or_update));
        // The failed download leaves English selected.
        assertEquals("English", language.getText().toString());
        tap(main.findViewById(R.id.check_cards_tv));
        toasts = errorShown(toasts, main.getString(R.string.connection_error));
        assertEquals(View.VISIBLE, main.findViewById(R.id.check_cards_tv).getVisibility());

        // submit: the cached languages stand in, the card stays filled in for another try
        tap(menu.findViewById(R.id.addWordBtn));
        WordSendActivity form = TestSupport.<WordSendActivity>follow(menu, WordSendActivity.class).get();
        TestSupport.idleUntil(() -> form.findViewById(R.id.language_tv).getVisibility() == View.VISIBLE);
        String[] words = {"Kite", "wind", "string", "fly", "sky", "tail"};
        int[] fields = {R.id.main_word, R.id.word1, R.id.word2, R.id.word3, R.id.word4, R.id.word5};
        for (int i = 0; i < fields.length; i++) {
            fill(form, fields[i], words[i]);
        }
        tap(form.findViewById(R.id.send_layout));
        toasts = errorShown(toasts, form.getString(R.string.connection_error));
        // The filled-in fields stay after the failure, so the user can tap send again.
        assertEquals("Kite", ((TextView) form.findViewById(R.id.main_word)).getText().toString());
        assertEquals(View.VISIBLE, form.findViewById(R.id.send_button).getVisibility());

        // vote: no cards to show
        tap(menu.findViewById(R.id.getWordsBtn));
        CardApproveActivity vote = TestSupport.<CardApproveActivity>follow(menu, CardApproveActivity.class).get();
        toasts = errorShown(toasts, vote.getString(R.string.connection_error));
        assertEquals(View.VISIBLE, vote.findViewById(R.id.no_cards_layout).getVisibility());

        // report: the screen stays open for another try
        ReportActivity report = report(teamStats(), 0);
        comment(report, "typo");
        tap(report.findViewById(R.id.submit_btn));
        toasts = errorShown(toasts, report.getString(R.string.connection_error));
        assertEquals(false, report.isFinishing());
        assertEquals(View.VISIBLE, report.findViewById(R.id.submit_btn).getVisibility());
        // A report that failed to send must not take a token.
        assertEquals("nothing sent, no token spent", 5, Tokens.getInstance().getAvailable());
    }

    /** Waits for the error toast, checks it came once, and returns the new toast count. */
    private static int errorShown(int before, String text) {
        // Waits for the first new toast, then idles once more so any second toast would also have
        // been shown before the count is checked.
        TestSupport.idleUntil(() -> ShadowToast.shownToastCount() > before);
        TestSupport.idle();
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, ShadowToast.shownToastCount());
        return before + 1;
    }
}
