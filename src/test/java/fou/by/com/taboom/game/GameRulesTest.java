/*
 * Drives Round, Deck, Tokens and WordDatabase directly, without screens, after resetSingletons
 * gives each test a fresh GameState. Rounds are built from cards Word1 to WordN through round()
 * and share the GameState's settings. The tests advance them with nextWord, endTurn, nextTeam and
 * nextRound in the order the turn test describes, and call syncState before reading getSummary.
 * The store tests import JSON built by words() into AppController's cache. The token test saves
 * and reloads the daily counters through app preferences.
 */
package fou.by.com.taboom.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import app.db.WordDatabase;
import fou.by.com.taboom.AppController;
import fou.by.com.taboom.TestSupport;

/**
 * The rules the game screen rests on: passes per turn, the time penalty, when the game has a
 * winner, what the results screen is told when the words run out, the game state kept across a
 * Parcel, the day's tokens and the word store's imports and unplayed counts per difficulty.
 */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {
    /**
     * This is the GameState's own settings object, so a change made after a Round is built, such
     * as setPasoCount, is seen by that Round.
     */
    private GameSettings settings;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        settings = GameState.getInstance().getSettings();
    }

    private static ArrayList<Card> cards(int words) {
        ArrayList<Card> cards = new ArrayList<>();
        for (int i = 1; i <= words; i++) {
            Card card = new Card("Word" + i);
            card.setId(i);
            // diff is 1 + i % 3, so card 1 gets 2, card 2 gets 3 and card 3 gets 1, and the three
            // difficulties take turns.
            card.setDiff(1 + i % 3);
            cards.add(card);
        }
        return cards;
    }

    private Round round(int words) {
        Round round = new Round(cards(words));
        round.setSettings(settings);
        return round;
    }

    @Test
    public void passLimitPerTeamTurnAndUnlimitedPasses() {
        settings.setPasoCount(2);
        Round round = round(5);
        round.nextWord();
        round.usePass();
        // With 2 passes the second usePass uses them up, and the count belongs to the current
        // team, as nextTeam then shows.
        assertTrue(round.canPass());
        round.usePass();
        assertFalse(round.canPass());
        round.nextTeam();
        assertTrue("the other team has its own passes", round.canPass());
        // finishTurn refills team 0's passes, and with the two default teams the second nextTeam
        // comes back to team 0.
        settings.getTeam(0).finishTurn();
        round.nextTeam();
        assertTrue("a team's next turn starts with all its passes", round.canPass());

        // 0 allows no passes, while -1 allows unlimited passes, so 50 uses still leave canPass
        // true.
        settings.setPasoCount(0);
        assertFalse(round.canPass());
        settings.setPasoCount(-1);
        for (int i = 0; i < 50; i++) {
            round.usePass();
        }
        assertTrue(round.canPass());
    }

    @Test
    public void timePenaltyTakesTheSetSecondsAndStopsAtZero() {
        // Type 1 with value 10 takes 10 s a time: 25000 goes to 15000, then 5000, then 0, not
        // -5000.
        settings.setPenaltyType(1);
        settings.setPenaltyValue(10);
        Round round = round(3);
        round.setTimeLeft(25000);
        round.applyTimePenalty();
        assertEquals(15000, round.getTimeLeft());
        round.applyTimePenalty();
        round.applyTimePenalty();
        assertEquals(0, round.getTimeLeft());
    }

    @Test
    public void winnerOnlyAfterTheLastTeamOfTheLastRound() {
        settings.getTeams();
        settings.addTeam("Team 3");
        settings.setRounds(2);
        Round round = round(20);
        // each turn as GameActivity plays it: the turn starts with a word and ends at time up,
        // then the next team (and after the last team, the next round) follows
        for (int turn = 1; turn <= 6; turn++) {
            round.nextWord();
            assertFalse(round.isTurnOver());
            round.endTurn();
            assertEquals("turn " + turn, turn == 6, round.hasWinner());
            assertEquals(turn >= 4, round.isLastRound());
            round.nextTeam();
            if (round.getCurrentTeamIndex() == 0) {
                round.nextRound();
            }
        }
    }

    @Test
    public void summaryTellsWhenTheWordsRunOut() {
        Round none = round(0);
        none.nextWord();
        assertNull(none.getWord());
        none.syncState();
        // With no cards nextWord leaves no word, and the summary is "true".
        assertEquals("true", none.getSummary());

        // With three cards, two dealt give "false" and the third gives "dealt"; the next nextWord
        // starts over at Word1 and the summary is back to "false".
        Round round = round(3);
        round.nextWord();
        round.nextWord();
        round.syncState();
        assertEquals("false", round.getSummary());
        round.endTurn();
        round.nextWord();
        assertEquals("Word3", round.getWord().getMain());
        round.syncState();
        assertEquals("every word dealt this game", "dealt", round.getSummary());
        round.endTurn();
        round.nextWord();
        assertEquals("the deal starts again", "Word1", round.getWord().getMain());
        round.syncState();
        assertEquals("false", round.getSummary());
        round.nextWord();
        round.nextWord();
        // Marking the round finished with words still left keeps the summary at "false".
        round.setFinished(true);
        round.syncState();
        assertEquals("a finished game shows its winners", "false", round.getSummary());
    }

    private static String words(String flag, int modified, int firstId, String... mains) {
        StringBuilder json = new StringBuilder("{\"words\":[");
        for (int i = 1; i <= mains.length; i++) {
            // Locale.CANADA keeps the %d digits ASCII whatever the default locale. Positions 1-2
            // get diff 1, positions 3-4 get diff 2 and later ones diff 3, so six words give two of
            // each.
            json.append(i > 1 ? "," : "").append(String.format(Locale.CANADA, "{\"id\":%d,\"main\":\"%s\",\"word1\":\"a\",\"word2\":\"b\","
                    + "\"word3\":\"c\",\"word4\":\"d\",\"word5\":\"e\",\"creator\":\"Ann\",\"diff\":%d,\"last_modified\":%d,\"flag\":\"%s\"}",
                    firstId + i - 1, mains[i - 1], i < 3 ? 1 : i < 5 ? 2 : 3, modified, flag));
        }
        return json.append("]}").toString();
    }

    @Test
    public void unplayedCountsStayInTheirDifficultyOnceOneHasNone() {
        WordDatabase store = AppController.getInstance().getCache();
        store.importWords("en", words("new", 1, 1, "Word1", "Word2", "Word3", "Word4", "Word5", "Word6"));
        for (Card card : store.getAllWords()) {
            if (card.getDiff() == 1) store.markPlayed(card);
        }
        // After both diff-1 words are marked played, false gives [2,2,2] and true gives [0,2,2].
        assertArrayEquals(new int[]{2, 2, 2}, store.getWordCountsByDifficulty(false));
        assertArrayEquals(new int[]{0, 2, 2}, store.getWordCountsByDifficulty(true));
    }

    @Test
    public void importOfAnotherLanguageUpdatesItsOwnTableAndMarker() {
        WordDatabase store = AppController.getInstance().getCache();
        store.importWords("en", words("new", 1, 1, "Apple", "Pear"));
        store.getUpdatedAt("en");
        store.getUpdatedAt("el");
        store.importWords("el", words("new", 5, 2, "Milo", "Kerasi"));
        // This update has id 3, the id Kerasi was imported with. el still counts 2 words, and the
        // marker ends at 9. Neither "not json" nor "{}" changes the words or the marker.
        store.importWords("el", words("update", 9, 3, "Portokali"));
        store.importWords("el", "not json");
        store.importWords("el", "{}");
        assertEquals(9L, (long) store.getUpdatedAt("el"));
        // en reads 0 here, although its import carried last_modified 1.
        assertEquals(0L, (long) store.getUpdatedAt("en"));
        assertEquals(2, store.getWordCount("el"));
        assertEquals("Portokali", store.getFallbackWord(3));
        assertEquals("the English word when el has none", "Apple", store.getFallbackWord(1));
    }

    private static <T extends Parcelable> T throughParcel(T value) {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(value, 0);
        // setDataPosition(0) rewinds the parcel before reading, and readParcelable uses the
        // class's loader to find its CREATOR.
        parcel.setDataPosition(0);
        T back = parcel.readParcelable(value.getClass().getClassLoader());
        parcel.recycle();
        return back;
    }

    @Test
    public void roundAndDeckSurviveAParcel() {
        Round round = round(6);
        round.setTimeLeft(180000);
        round.nextWord();
        int points = round.getWordPoints();
        round.getCurrentTeam().addScore(points);
        round.getCurrentTeam().addCorrect(1);
        // Each recordAnswer code goes with the team counter beside it: 1 with addCorrect, 3 with
        // addPass and 2 with addBust.
        round.recordAnswer(1);
        round.nextWord();
        round.usePass();
        round.getCurrentTeam().addPass(1);
        round.recordAnswer(3);
        round.nextWord();
        round.getCurrentTeam().addBust(1);
        round.recordAnswer(2);
        round.nextWord();
        round.setTimeLeft(42000);
        round.setPaused(true);
        Deck team = round.getCurrentTeam();
        team.setWinner(true);

        Round back = throughParcel(round);
        // Settings and cards are set on the copy again before restoreState, which brings back
        // Word4 as the current word.
        back.setSettings(settings);
        back.setCards(cards(6));
        back.restoreState();
        assertEquals("Word4", back.getWord().getMain());
        assertEquals(42000, back.getTimeLeft());
        assertTrue(back.isPaused());
        assertFalse(back.isTurnOver());
        assertEquals(3, back.getWordCount());
        assertEquals("1/3", back.getRoundLabel());
        back.nextWord();
        assertEquals("Word5", back.getWord().getMain());

        Deck deck = throughParcel(team);
        assertEquals("Team 1", deck.getName());
        assertEquals(0, deck.getIndex());
        assertEquals(points, deck.getScore());
        assertTrue(deck.isWinner());
        assertEquals(1, deck.getFound());
        assertEquals(1, deck.getPassed());
        assertEquals(1, deck.getLost());
        assertEquals(3, deck.getTotal());
        assertEquals(1, deck.getPassesUsed());
        assertEquals(3, deck.getCards().size());
        int[] outcomes = {1, 3, 2};
        for (int i = 0; i < 3; i++) {
            assertEquals("Word" + (i + 1), deck.getCards().get(i).getMain());
            assertEquals(outcomes[i], deck.getCards().get(i).getPoints());
        }
    }

    @Test
    public void tokensSpendRewardResetDailyAndTakeTheServerLimits() throws Exception {
        AppController app = AppController.getInstance();
        app.loadDailyPrefs();
        Tokens tokens = Tokens.getInstance();
        assertEquals(5, tokens.getAvailable());
        tokens.useToken();
        tokens.decrement();
        tokens.onReportSent();
        // Five a day: useToken, decrement and onReportSent each take one, leaving 2; two more
        // reach 0, and a further useToken stays at 0.
        assertEquals(2, tokens.getAvailable());
        tokens.useToken();
        tokens.useToken();
        assertFalse(tokens.hasTokens());
        tokens.useToken();
        assertEquals(0, tokens.getAvailable());

        tokens.setRewardLimit(2);
        tokens.addToken();
        tokens.reward();
        tokens.onRewardGranted();
        // The six spending calls make the counter 6, the last one included. Of the three reward
        // calls only two count under limit 2, which gives 4.
        assertEquals("two rewards a day", 6 - 2, tokens.getCounter());

        // the counter saved today comes back on the next start; one saved on another day does not
        app.saveDailyStats();
        TestSupport.resetSingletons();
        app.loadDailyPrefs();
        assertEquals(4, Tokens.getInstance().getCounter());
        assertEquals(2, Tokens.getInstance().getRewardLimit());
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        // tldm holds day and month as "d,m"; writing yesterday's makes loadDailyPrefs start afresh
        // with counter 0 and 5 available.
        app.setPref("tldm", String.format(Locale.CANADA, "%d,%d", yesterday.get(Calendar.DAY_OF_MONTH), yesterday.get(Calendar.MONTH) + 1));
        app.loadDailyPrefs();
        tokens = Tokens.getInstance();
        assertEquals(0, tokens.getCounter());
        assertEquals(5, tokens.getAvailable());

        JSONObject sameLimits = new JSONObject("{\"daily_limit\":5,\"reward_limit\":2,\"latest_version\":7,\"new_info\":true}");
        // false when both limits match those held, though latest_version and new_info are still
        // taken; true when daily_limit changes, here from 5 to 8.
        assertFalse(tokens.applySettings(sameLimits));
        assertEquals(7, tokens.getLatestVersion());
        assertTrue(tokens.hasNewInfo());
        assertTrue(tokens.applySettings(new JSONObject("{\"daily_limit\":8,\"reward_limit\":2,\"latest_version\":7,\"new_info\":false}")));
        assertEquals(8, tokens.getAvailable());
        try {
            tokens.applySettings(new JSONObject("{\"daily_limit\":3,\"reward_limit\":1}"));
            fail("settings without a version");
        } catch (JSONException expected) {
            // The missing latest_version throws before either limit is taken, so they stay at 8
            // and 2.
            assertEquals(8, tokens.getDailyLimit());
            assertEquals(2, tokens.getRewardLimit());
        }
    }
}
