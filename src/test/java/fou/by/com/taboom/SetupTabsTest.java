/*
 * Each test starts from reset singletons and the stub server, with consent stored and 200 English
 * words imported straight into the cache, then follows the menu's Start button into setup. Tests
 * switch tabs and move controls as a user does, reading the results both from the views and from
 * the shared GameSettings. rotate recreates the activity through the controller and rebinds the
 * setup field, so every view lookup after it goes to the new instance. The usage percentages
 * follow from the class rule: the defaults of 2 teams, 180 s turns and 3 rounds give 3 × 2 × 6 × 3
 * = 108 words, which is 54.0% of 200.
 */
package fou.by.com.taboom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import fou.by.com.taboom.game.GameSettings;
import fou.by.com.taboom.game.GameState;
import server.WordServer;

/**
 * The game setup's Teams and Settings tabs, opened from the launch screen's Start button by a user
 * whose consent is stored and who has 200 words: team rows, the round settings, and the usage
 * bar's percentage above them (3 words a team per 30 s of turn per round, out of the words in play).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SetupTabsTest {
    private WordServer server;
    /**
     * Kept so that rotate can recreate the same activity; setup always points at its current
     * instance.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity setup;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        server = TestSupport.startServer(null);
        TestSupport.storeAdultConsent();
        // Words 1 to 200, all at difficulty 2, with last_modified running 101 to 300.
        StringBuilder json = new StringBuilder("{\"words\":[");
        for (int i = 1; i <= 200; i++) {
            json.append(i > 1 ? "," : "").append(String.format("{\"id\":%d,\"main\":\"Word%d\",\"word1\":\"a\",\"word2\":\"b\","
                    + "\"word3\":\"c\",\"word4\":\"d\",\"word5\":\"e\",\"creator\":\"Ann\",\"diff\":2,"
                    + "\"last_modified\":%d,\"flag\":\"new\"}", i, i, 100 + i));
        }
        // Imported before the launch, so the setup screen finds 200 English words in play.
        AppController.getInstance().getCache().importWords("en", json.append("]}").toString());

        MainActivity2 launch = TestSupport.launchToMenu().get();
        TestSupport.tap(launch, R.id.startBtn);
        controller = TestSupport.follow(launch, MainActivity.class);
        setup = controller.get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void openTab(int index) {
        ((TabLayout) setup.findViewById(R.id.tabs_layout)).getTabAt(index).select();
        TestSupport.idle();
    }

    private String text(int id) {
        return ((TextView) setup.findViewById(id)).getText().toString();
    }

    private void rotate() {
        controller.recreate();
        setup = controller.get();
        TestSupport.idle();
    }

    private void tap(int id) {
        TestSupport.tap(setup, id);
    }

    /** Moves a seek bar as a user does, one step a key press (negative: to the left). */
    private void slide(int id, int steps) {
        SeekBar bar = setup.findViewById(id);
        // A seek bar's key handler moves it one step for each press and reports the change as
        // coming from the user.
        int key = steps < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
        for (int i = 0; i < Math.abs(steps); i++) {
            bar.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        TestSupport.idle();
    }

    private static GameSettings settings() {
        return GameState.getInstance().getSettings();
    }

    @Test
    public void teamsAddUpToNineRemoveDownToTwoAndRename() {
        openTab(1);
        ViewGroup rows = setup.findViewById(R.id.omades_layout);
        assertEquals(2, rows.getChildCount());
        // Two teams is the minimum, so removal starts out disabled.
        assertFalse(setup.findViewById(R.id.button_neg).isEnabled());
        assertEquals("54.0%", text(R.id.perc_status_tv));

        tap(R.id.button_pos);
        // A third team: 3 × 3 × 6 × 3 = 162 words, which is 81.0% of 200.
        assertEquals("81.0%", text(R.id.perc_status_tv));
        // Six more taps take 3 teams up to 9, the maximum.
        for (int i = 0; i < 6; i++) {
            tap(R.id.button_pos);
        }
        assertEquals(9, rows.getChildCount());
        assertEquals(9, settings().getTeams().size());
        assertEquals("Team 9", settings().getTeams().get(8).getName());
        assertFalse("no tenth team", setup.findViewById(R.id.button_pos).isEnabled());
        assertTrue(setup.findViewById(R.id.button_neg).isEnabled());

        // Seven removals take 9 teams back down to 2.
        for (int i = 0; i < 7; i++) {
            tap(R.id.button_neg);
        }
        assertEquals(2, rows.getChildCount());
        assertEquals(2, settings().getTeams().size());
        assertFalse("no fewer than two", setup.findViewById(R.id.button_neg).isEnabled());
        assertTrue(setup.findViewById(R.id.button_pos).isEnabled());
        assertEquals("54.0%", text(R.id.perc_status_tv));

        TextInputEditText name = rows.getChildAt(1).findViewById(R.id.text_input_editext);
        // The field is focused first, as it would be while the user types.
        assertTrue(name.requestFocus());
        name.setText("  Cats ");
        // The stored name is trimmed.
        assertEquals("Cats", settings().getTeams().get(1).getName());
        name.setText(" ");
        assertEquals("an emptied name falls back to its hint", "Team 2", settings().getTeams().get(1).getName());
    }

    @Test
    public void roundSettingsAndTheUsageBar() {
        openTab(2);
        // The default turn is 180 s.
        assertEquals("180", text(R.id.bomb_tv));
        assertEquals("54.0%", text(R.id.perc_status_tv));

        // One step lowers the turn by 30 s: 3 × 2 × 5 × 3 = 90 words, 45.0%.
        slide(R.id.gyros_seekbar, -1);
        assertEquals(150000L, settings().getTimeLimit());
        assertEquals("150", text(R.id.bomb_tv));
        assertEquals("45.0%", text(R.id.perc_status_tv));

        // Five steps left from 3 rounds stop at 1.
        slide(R.id.tv_gyroi_seekbar, -5);
        assertEquals("at least one round", 1, settings().getRounds());
        slide(R.id.tv_gyroi_seekbar, 1);
        assertEquals(2, settings().getRounds());
        assertEquals("2", text(R.id.gyroi_textview_show));
        // Two rounds of 150 s: 3 × 2 × 5 × 2 = 60 words, 30.0%.
        assertEquals("30.0%", text(R.id.perc_status_tv));

        // Penalty: in time 5 s a step, in points 1 a step, off at 0; each mode keeps its own value.
        assertEquals("-10\"", text(R.id.penalty_tv));
        slide(R.id.tv_penalty_seekbar, 1);
        assertEquals(1, settings().getPenaltyType());
        assertEquals(15, settings().getPenaltyValue());
        assertEquals("-15\"", text(R.id.penalty_tv));
        tap(R.id.radiopoints);
        assertEquals(2, settings().getPenaltyType());
        // Points mode starts from its own value of 3, not from the 15 seconds.
        assertEquals(3, settings().getPenaltyValue());
        slide(R.id.tv_penalty_seekbar, 1);
        assertEquals(4, settings().getPenaltyValue());
        assertEquals("-4", text(R.id.penalty_tv));
        // Four steps left from 4 points reach 0, which turns the penalty off.
        slide(R.id.tv_penalty_seekbar, -4);
        assertEquals(0, settings().getPenaltyType());
        assertTrue(setup.findViewById(R.id.disabled_tv).isShown());
        tap(R.id.radiotime);
        assertEquals(1, settings().getPenaltyType());
        // Back in time mode, the 15 seconds set earlier return.
        assertEquals(15, settings().getPenaltyValue());
        assertEquals("-15\"", text(R.id.penalty_tv));
        assertFalse(setup.findViewById(R.id.disabled_tv).isShown());

        // Passes: 0 to 9, and 10 is unlimited.
        slide(R.id.tv_paso_seekbar, 7);
        assertEquals(-1, settings().getPasoCount());
        assertEquals("∞", text(R.id.paso_textview_show));
        assertEquals("Unlimited passes", text(R.id.paso_disabled_tv));
        // Ten steps left stop at 0.
        slide(R.id.tv_paso_seekbar, -10);
        assertEquals(0, settings().getPasoCount());
        assertEquals("Off", text(R.id.paso_disabled_tv));
        slide(R.id.tv_paso_seekbar, 2);
        assertEquals(2, settings().getPasoCount());
        assertEquals("2", text(R.id.paso_textview_show));
        assertFalse(setup.findViewById(R.id.paso_disabled_tv).isShown());

        tap(R.id.ixos_switch);
        assertFalse(settings().isIxosEnabled());
        tap(R.id.ixos_switch);
        assertTrue(settings().isIxosEnabled());
        assertEquals("penalty, passes and sound do not change the words used", "30.0%", text(R.id.perc_status_tv));
    }

    @Test
    public void aPenaltyOffStaysOffOnRotationAndTakesTheModeChosenNext() {
        openTab(2);
        // Two steps take 10 seconds down through 5 to 0, which turns the penalty off.
        slide(R.id.tv_penalty_seekbar, -2);
        rotate();
        assertEquals(0, settings().getPenaltyType());
        assertTrue(setup.findViewById(R.id.disabled_tv).isShown());
        tap(R.id.radiotime);
        assertEquals(1, settings().getPenaltyType());
        // The time value comes back as 10, not the 5 passed on the way down to 0.
        assertEquals(10, settings().getPenaltyValue());
        assertEquals("-10\"", text(R.id.penalty_tv));
    }

    @Test
    public void aRotationKeepsTheTeamNamesAndTheAdsOption() {
        openTab(1);
        tap(R.id.button_pos);
        // Three teams, with the first renamed before the rotation.
        TextInputEditText name = ((ViewGroup) setup.findViewById(R.id.omades_layout)).getChildAt(0).findViewById(R.id.text_input_editext);
        assertTrue(name.requestFocus());
        name.setText("Cats");
        openTab(2);
        rotate();
        // The name typed before the rotation and the default names of the other teams both survive
        // it.
        assertEquals("Cats\nTeam 2\nTeam 3\n", TestSupport.texts(setup.findViewById(R.id.omades_layout)));

        // In-game ads off asks for an ad; cancelled, the option stays on.
        tap(R.id.adsSwitch);
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        assertTrue(((Switch) setup.findViewById(R.id.adsSwitch)).isChecked());
        // After the cancelled dialog the settings are still marked ready.
        assertTrue(GameState.getInstance().isReady());
    }
}
