/*
 * Plays whole games against the real screens. importWords fills the word store and openSetup
 * starts the setup screen. play taps its button and follows to GameActivity, while tap and drawFor
 * advance the main looper clock as they draw, so debounces and animations finish between clicks.
 * Turns end through timeUp, which runs out exactly the seconds left on the timer. Game options are
 * set through the setup screen or directly on GameState's settings, always before the game screen
 * opens.
 */
package fou.by.com.taboom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import fou.by.com.taboom.game.Card;
import fou.by.com.taboom.game.GameSettings;
import fou.by.com.taboom.game.GameState;

/**
 * The game as a group plays it: words in the store through importWords, the setup screen opened
 * as the launch screen opens it, its play button, then the game screen's own buttons, the turn
 * prompts, the countdown run out on the main looper clock, the end of the game and the team stats.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {

    @Before
    public void setUp() throws Exception {
        // Starts every test from fresh singletons, since GameState and the word cache are shared
        // by all tests in one process.
        TestSupport.resetSingletons();
    }

    /** Fills the "en" word store with `count` Normal (difficulty 2) words, as a word download does. */
    private static void importWords(int count) {
        // Builds the download JSON by hand; for count 2 it is {"words":[{...id 1...},{...id
        // 2...}]}, with a comma only before entries after the first.
        StringBuilder json = new StringBuilder("{\"words\":[");
        for (int i = 1; i <= count; i++) {
            // Word i gets the main word Word<i>, taboo words a<i> to e<i> and last_modified 100 +
            // i, so every word is distinct and dealt words can be told apart.
            json.append(i > 1 ? "," : "").append(String.format("{\"id\":%d,\"main\":\"Word%d\",\"word1\":\"a%d\",\"word2\":\"b%d\","
                    + "\"word3\":\"c%d\",\"word4\":\"d%d\",\"word5\":\"e%d\",\"creator\":\"Ann\",\"diff\":2,"
                    + "\"last_modified\":%d,\"flag\":\"new\"}", i, i, i, i, i, i, i, 100 + i));
        }
        AppController.getInstance().getCache().importWords("en", json.append("]}").toString());
    }

    /** The setup screen, started with the intent MainActivity2's Start button uses. */
    private static MainActivity openSetup() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Idles after setup so the work posted during creation has run before the test reads the
        // screen.
        TestSupport.idle();
        return main;
    }

    private static GameActivity play(MainActivity main) {
        // The fab is the play button. The setup screen finishes itself on it, which is checked
        // before following the activity it started.
        tap(main, R.id.fab);
        assertTrue(main.isFinishing());
        // Builds the activity from the intent the setup screen started, because Robolectric only
        // records started activities.
        GameActivity game = TestSupport.follow(main, GameActivity.class).get();
        // 600 ms of drawing lets the game screen's entry animation end before the first tap.
        drawFor(game, 600);
        return game;
    }

    /** Draws the window while the clock moves on, so view animations and the click debounce run their course. */
    private static void drawFor(Activity activity, long millis) {
        View root = activity.getWindow().getDecorView();
        // Math.max keeps the bitmap at least 1 x 1, because createBitmap rejects a zero width or
        // height before the window has been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        // Works in 50 ms steps: 600 ms gives 12 draws and 12 clock moves, so animations see time
        // pass between frames.
        for (long t = 0; t < millis; t += 50) {
            root.draw(new Canvas(bitmap));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static void tap(Activity activity, int id) {
        // 600 ms before the click lets the previous tap's debounce run out, and 600 ms after lets
        // the click's animation finish.
        drawFor(activity, 600);
        TestSupport.click(activity, id);
        drawFor(activity, 600);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Team rows are the children of team_layout in team order, so index 0 is Team 1.
     */
    private static View team(Activity game, int index) {
        return ((ViewGroup) game.findViewById(R.id.team_layout)).getChildAt(index);
    }

    private static String score(Activity game, int index) {
        return text(team(game, index), R.id.scor_tv);
    }

    private static void timeUp(Activity game) {
        // Idles for the seconds left plus one, so 180 s left gives 181 s and the countdown reaches
        // zero. The drawing afterwards lets the turn-end screen settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(text(game, R.id.timer_tv)) + 1));
        drawFor(game, 1000);
    }

    /**
     * Counts the cards the cache marks as played; answered cards count, but the card still on
     * screen does not.
     */
    private static int playedWords() {
        int played = 0;
        for (Card card : AppController.getInstance().getCache().getAllWords()) {
            played += card.isPlayed() ? 1 : 0;
        }
        return played;
    }

    /** Two teams, one round: correct, pass, bust (time penalty), time up, turn change, winner, restart. */
    @Test
    public void wholeGameFromThePlayButton() {
        // Eight words cover both turns without the deal running out, unlike the four words in
        // teamStatsAfterAGameWhoseWordsRanOut.
        importWords(8);
        MainActivity main = openSetup();
        // One plus tap takes the shown value to 3; each correct card below then adds 3 points.
        TestSupport.click(main, R.id.metries_plus_button);
        assertEquals("3", text(main, R.id.metries_textview_show));
        ((TabLayout) main.findViewById(R.id.tabs_layout)).getTabAt(2).select();
        TestSupport.idle();
        SeekBar rounds = main.findViewById(R.id.tv_gyroi_seekbar);
        // Two steps left on the rounds seek bar bring the shown round count to 1, so the game ends
        // after each team has played once.
        for (int i = 0; i < 2; i++) {
            rounds.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        }
        assertEquals("1", text(main, R.id.gyroi_textview_show));
        GameActivity game = play(main);

        assertEquals("Team 1 \nyour turn!", text(game, R.id.title_texview));
        assertEquals("180", text(game, R.id.timer_tv));
        assertEquals("Last round", text(game, R.id.gyroi_tv));
        // The answer buttons stay hidden until the turn prompt is tapped.
        assertEquals(View.INVISIBLE, game.findViewById(R.id.buttons_layout).getVisibility());
        tap(game, R.id.main_layout);
        assertEquals(View.VISIBLE, game.findViewById(R.id.buttons_layout).getVisibility());
        // points_tv shows what a correct card earns, and the pass button shows the passes left;
        // both read 3 here.
        assertEquals("3", text(game, R.id.points_tv));
        assertEquals("3", text(game, R.id.negative));
        List<String> dealt = new ArrayList<>();
        dealt.add(text(game, R.id.main_word));

        tap(game, R.id.positive);
        assertEquals("3", score(game, 0));
        dealt.add(text(game, R.id.main_word));
        tap(game, R.id.negative);
        // A pass uses one of the three passes and leaves the score unchanged.
        assertEquals("2", text(game, R.id.negative));
        assertEquals("3", score(game, 0));
        dealt.add(text(game, R.id.main_word));
        // Lets the debounce pass, then clicks directly without tap's extra drawing, so the clock
        // cannot tick between reading the timer and checking the cut.
        drawFor(game, 600);
        int before = Integer.parseInt(text(game, R.id.timer_tv));
        TestSupport.click(game, R.id.bust_btn);
        // With default settings a taboo takes exactly 10 seconds off the clock, and the score
        // check after it shows that no points are lost.
        assertEquals(String.valueOf(before - 10), text(game, R.id.timer_tv));
        drawFor(game, 600);
        assertEquals("3", score(game, 0));
        dealt.add(text(game, R.id.main_word));
        // Four different words: each answer deals a new card.
        assertEquals(4, new HashSet<>(dealt).size());
        // The three answered cards count as played; the fourth is still showing.
        assertEquals(3, playedWords());

        timeUp(game);
        assertEquals("Team 2 \nyour turn!", text(game, R.id.title_texview));
        assertEquals(View.INVISIBLE, game.findViewById(R.id.buttons_layout).getVisibility());
        // The team whose turn it is is drawn in success_orange.
        assertEquals(game.getResources().getColor(R.color.success_orange), ((TextView) team(game, 1).findViewById(R.id.team_tv)).getCurrentTextColor());
        tap(game, R.id.main_layout);
        assertEquals("3", text(game, R.id.negative));
        tap(game, R.id.positive);
        tap(game, R.id.positive);
        // Two correct cards at 3 points each give Team 2 a score of 6.
        assertEquals("6", score(game, 1));

        timeUp(game);
        assertEquals("Congratulations!", text(game, R.id.gyroi_tv));
        // Results list the teams by score, highest first, each name followed by its score in
        // brackets.
        assertEquals("Team 2\n(6)\nTeam 1\n(3)\n", TestSupport.texts(game.findViewById(R.id.winners_layout)));
        assertEquals(View.VISIBLE, team(game, 1).findViewById(R.id.cup_imgview).getVisibility());
        assertEquals(View.INVISIBLE, team(game, 0).findViewById(R.id.cup_imgview).getVisibility());
        // At the end the four game buttons are relabelled; the positive button becomes Restart.
        assertEquals("Stats Settings Home Restart", buttonWords(game));

        // Restart clears both scores and gives the first turn back to Team 1.
        tap(game, R.id.positive);
        assertEquals("Team 1 \nyour turn!", text(game, R.id.title_texview));
        assertEquals("0", score(game, 0));
        assertEquals("0", score(game, 1));
        assertEquals(View.INVISIBLE, team(game, 1).findViewById(R.id.cup_imgview).getVisibility());
        tap(game, R.id.main_layout);
        assertEquals(View.VISIBLE, game.findViewById(R.id.buttons_layout).getVisibility());
        // The play labels are back, and the pass button shows its full count of 3 again.
        assertEquals("Pause 3 Taboo Correct", buttonWords(game));
    }

    private static String buttonWords(Activity game) {
        return text(game, R.id.pause_button) + " " + text(game, R.id.negative) + " " + text(game, R.id.bust_btn) + " " + text(game, R.id.positive);
    }

    /**
     * Scrolls first, because findViewHolderForAdapterPosition returns null for a position with no
     * bound view; 100 ms of drawing lays that view out.
     */
    private static void assertRow(TeamStatsActivity stats, int position, String word, int icon) {
        RecyclerView list = stats.findViewById(R.id.recycler_view);
        list.scrollToPosition(position);
        drawFor(stats, 100);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        assertEquals(word, text(row, R.id.main_word));
        // Compares constant states, because each getDrawable call returns a new Drawable while
        // copies of one resource share a constant state.
        assertSame(stats.getResources().getDrawable(icon).getConstantState(),
                ((ImageView) row.findViewById(R.id.card_imageview)).getDrawable().getConstantState());
    }

    /** Four words: they run out in the first turn, the deal starts again, the game ends in a tie; then the stats. */
    @Test
    public void teamStatsAfterAGameWhoseWordsRanOut() {
        // Four words and one round: Team 1 sees all four, so the deal has to start again for Team
        // 2.
        importWords(4);
        GameState.getInstance().getSettings().setRounds(1);
        GameActivity game = play(openSetup());
        tap(game, R.id.main_layout);
        List<String> answered = new ArrayList<>();
        // One correct, one pass and one taboo, in that order, with each word recorded before its
        // button is tapped.
        for (int id : new int[]{R.id.positive, R.id.negative, R.id.bust_btn}) {
            answered.add(text(game, R.id.main_word));
            tap(game, id);
        }
        timeUp(game);
        // Running out of words replaces the turn prompt with this title and shows the diafr
        // buttons.
        assertEquals("No more words", text(game, R.id.title_texview));
        assertEquals(View.VISIBLE, game.findViewById(R.id.diafr_buttons_layout).getVisibility());
        tap(game, R.id.diafr_continue_btn);
        assertEquals("Team 2 \nyour turn!", text(game, R.id.title_texview));
        tap(game, R.id.main_layout);
        // The restarted deal hands Team 2 the first word Team 1 answered.
        assertEquals(answered.get(0), text(game, R.id.main_word));
        tap(game, R.id.positive);
        timeUp(game);
        // Without the plus tap a correct card is worth 2, so each team ends on 2 points, a tie,
        // and both cups show.
        assertEquals(View.VISIBLE, team(game, 0).findViewById(R.id.cup_imgview).getVisibility());
        assertEquals(View.VISIBLE, team(game, 1).findViewById(R.id.cup_imgview).getVisibility());

        // At the end of the game the pause button is labelled Stats and opens TeamStatsActivity.
        tap(game, R.id.pause_button);
        TeamStatsActivity stats = TestSupport.follow(game, TeamStatsActivity.class).get();
        assertEquals("Team 1 (2 points)", text(stats, R.id.team_name_tv));
        // Team 1 found 1 of its 3 cards, with one taboo and one pass, which shows as 33%.
        assertEquals("1/3", text(stats, R.id.found_tv));
        assertEquals("1", text(stats, R.id.lost_tv));
        assertEquals("1", text(stats, R.id.paso_tv));
        assertEquals("1/3", text(stats, R.id.metries_tv));
        assertEquals("33%", text(stats, R.id.percentage_tv));
        // 33% is drawn in success_orange, while Team 2's 100% below is drawn in success_green.
        assertEquals(stats.getResources().getColor(R.color.success_orange), ((TextView) stats.findViewById(R.id.percentage_tv)).getCurrentTextColor());
        assertEquals(View.VISIBLE, stats.findViewById(R.id.trophy_img).getVisibility());
        // The first team's page has no previous button, and the last team's page has no next
        // button.
        assertEquals(View.INVISIBLE, stats.findViewById(R.id.prev_btn).getVisibility());
        // Rows follow the answer order, and each carries the icon for how its card ended: correct,
        // pass, taboo.
        assertRow(stats, 0, answered.get(0), R.drawable.positive_round_small);
        assertRow(stats, 1, answered.get(1), R.drawable.paso_game_round_small);
        assertRow(stats, 2, answered.get(2), R.drawable.negative_round_small);

        tap(stats, R.id.next_btn);
        assertEquals("Team 2 (2 points)", text(stats, R.id.team_name_tv));
        assertEquals("1/1", text(stats, R.id.found_tv));
        assertEquals("100%", text(stats, R.id.percentage_tv));
        assertEquals(stats.getResources().getColor(R.color.success_green), ((TextView) stats.findViewById(R.id.percentage_tv)).getCurrentTextColor());
        assertEquals(View.INVISIBLE, stats.findViewById(R.id.next_btn).getVisibility());
        assertEquals(View.VISIBLE, stats.findViewById(R.id.prev_btn).getVisibility());
        // Team 2 has only the one card it answered.
        assertEquals(1, ((RecyclerView) stats.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertRow(stats, 0, answered.get(0), R.drawable.positive_round_small);
    }

    /** "Lose 2 points" and one pass a turn, as the settings tab stores them. */
    @Test
    public void pointPenaltyAndPassLimitAsSet() {
        importWords(8);
        // Settings are changed straight on GameState before the setup screen opens, in place of
        // using the settings tab.
        GameSettings settings = GameState.getInstance().getSettings();
        settings.setPenaltyType(2);
        settings.setPenaltyValue(2);
        settings.setPasoCount(1);
        GameActivity game = play(openSetup());
        tap(game, R.id.main_layout);
        // pasoCount 1 leaves one pass for this turn.
        assertEquals("1", text(game, R.id.negative));
        tap(game, R.id.positive);
        tap(game, R.id.negative);
        assertEquals("0", text(game, R.id.negative));
        // With no passes left, the pass button is disabled as well as showing 0.
        assertFalse(game.findViewById(R.id.negative).isEnabled());

        int before = Integer.parseInt(text(game, R.id.timer_tv));
        tap(game, R.id.bust_btn);
        // The correct card gave 2 points and the taboo takes 2 away, leaving 0.
        assertEquals("0", score(game, 0));
        // A point penalty takes no time: tap's 1.2 s of drawing may tick the clock, and the check
        // allows up to 2 seconds, well short of a 10-second cut.
        assertTrue(Integer.parseInt(text(game, R.id.timer_tv)) >= before - 2);

        timeUp(game);
        tap(game, R.id.main_layout);
        // The next team's turn gets its one pass back, and the button is enabled again.
        assertEquals("1", text(game, R.id.negative));
        assertTrue(game.findViewById(R.id.negative).isEnabled());
    }
}
