/*
 * Shows end-of-game stats for one team at a time from GameState's team list, and the prev and next
 * buttons move currentIndex between firstIndex and lastIndex. showCurrentTeam is the one rendering
 * path: it reads the team at currentIndex and fills in its counts, per-difficulty tallies,
 * percentage and trophy. It then updates the nav buttons and rebinds the card list. The starting
 * index comes from the "teamIndex" extra and is saved under "count". After the activity is
 * recreated it is read back 500 ms later, together with a reload of daily prefs. The token balance
 * is refreshed on each resume, and a granted ad reward is passed on to Tokens.
 */
package fou.by.com.taboom;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fou.by.com.taboom.game.Card;
import fou.by.com.taboom.game.Deck;
import fou.by.com.taboom.game.GameState;
import fou.by.com.taboom.game.Tokens;

import java.util.Locale;

public class TeamStatsActivity extends Activity {

    private Button prevButton, nextButton;
    private Deck currentTeam;
    /**
     * Index into the team list. It stays within firstIndex..lastIndex only because
     * updateNavButtons hides the button that would step past either end.
     */
    private int currentIndex = 0;
    private int lastIndex, firstIndex;
    private TextView eykolesTv, metriesTv, dyskolesTv, available;
    private TextView foundView;
    private TextView lostView;
    private TextView passView;
    private TextView teamNameView;
    private TextView percentageView;
    private ImageView trophyView;
    private RecyclerView teamList;
    private String pointsLabel;
    private AdManager adManager;


    /**
     * INVISIBLE keeps each button's space in the layout. With a single team, first and last are
     * both 0, so both buttons are hidden.
     */
    private void updateNavButtons() {
        if (currentIndex == firstIndex) {
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }

        if (currentIndex == lastIndex) {
            nextButton.setVisibility(View.INVISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Counts the team's cards at the given difficulty, and among them those whose points are
     * exactly 1. For example, three level-2 cards scoring 1, 0 and 1 give "2/3". A fixed locale
     * keeps the digit formatting independent of the device locale.
     */
    private String formatCount(int diff) {
        int correctCount = 0;
        int totalCount = 0;
        for (Card card : currentTeam.getCards()) {
            if (card.getDiff() == diff) {
                totalCount++;
                if (card.getPoints() == 1) {
                    correctCount++;
                }
            }
        }
        return String.format(Locale.CANADA, "%d/%d", correctCount, totalCount);
    }

    /**
     * 60 and above is green, 31 to 59 is orange, and 0 to 30 is red; for example 30 is red and 31
     * is orange.
     */
    private int colorForPercent(int percent) {
        if (percent >= 60) {
            return getResources().getColor(R.color.success_green);
        }
        if (percent >= 31) {
            return getResources().getColor(R.color.success_orange);
        }
        return getResources().getColor(R.color.red);
    }

    private void setupListeners() {
        // Only a granted reward reaches onRewardGranted. A refusal is ignored.
        adManager.setResultCallback(new AdManager.RewardCallback() {
            @Override
            public void onRewardResult(boolean granted) {
                if (granted) {
                    onRewardGranted();
                }
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (AppController.getInstance().isClickDebounced()) return;
                AppController.getInstance().resetClickTimer();
                // There is no bounds check here; the button is invisible at firstIndex, so it
                // cannot be tapped there.
                currentIndex--;
                showCurrentTeam();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (AppController.getInstance().isClickDebounced()) return;
                AppController.getInstance().resetClickTimer();
                currentIndex++;
                showCurrentTeam();
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (AppController.getInstance().isClickDebounced()) return;
                AppController.getInstance().resetClickTimer();
                finish();
            }
        });

    }

    /**
     * The stats panel fills the screen minus the two margin dimensions, truncated to whole pixels
     * after subtracting.
     */
    private void sizeStatsLayout() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int height = (int) (metrics.heightPixels - getResources().getDimension(R.dimen.stats_window_height_margin));
        int width = (int) (metrics.widthPixels - getResources().getDimension(R.dimen.stats_window_width_margin));
        findViewById(R.id.stats_layout).setLayoutParams(new FrameLayout.LayoutParams(width, height));
    }

    private void showCurrentTeam() {
        currentTeam = GameState.getInstance().getSettings().getTeams().get(currentIndex);
        // This guards only a null entry; an index outside the list is not caught here.
        if (currentTeam == null) return;
        teamNameView.setText(currentTeam.getName());
        if (GameState.getInstance().getSettings().isPointsEnabled()) {
            // Append the team's score in italics after its name
            SpannableString span = new SpannableString(currentTeam.getName() + " (" + currentTeam.getScore() + " " + pointsLabel + ")");
            // The italic span starts at the name's length, so only the appended part is italic.
            // For a team named "Red" with score 5, the text is "Red (5 points)" and italics start
            // at index 3.
            span.setSpan(new StyleSpan(Typeface.ITALIC), currentTeam.getName().length(), span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            teamNameView.setText(span);
        }
        int total = currentTeam.getTotal();
        foundView.setText(currentTeam.getFound() + "/" + total);
        lostView.setText(String.valueOf(currentTeam.getLost()));
        passView.setText(String.valueOf(currentTeam.getPassed()));
        eykolesTv.setText(formatCount(1));
        metriesTv.setText(formatCount(2));
        dyskolesTv.setText(formatCount(3));
        // Integer division rounds down, so 7 found out of 9 gives 77. A total of 0 gives 0 rather
        // than dividing by zero.
        int percent = total > 0 ? ((currentTeam.getFound() * 100) / total) : 0;
        percentageView.setText(percent + "%");
        percentageView.setTextColor(colorForPercent(percent));
        trophyView.setVisibility(currentTeam.isWinner() ? View.VISIBLE : View.INVISIBLE);
        updateNavButtons();
        // A fresh adapter is bound on every team change, so the list always shows the current
        // team's cards.
        CardAdapter adapter = new CardAdapter(this, currentTeam.getCards());
        teamList.setAdapter(adapter);
    }

    private void bindViews() {
        teamNameView = findViewById(R.id.team_name_tv);
        foundView = findViewById(R.id.found_tv);
        lostView = findViewById(R.id.lost_tv);
        passView = findViewById(R.id.paso_tv);
        eykolesTv = findViewById(R.id.eykoles_tv);
        metriesTv = findViewById(R.id.metries_tv);
        dyskolesTv = findViewById(R.id.dyskoles_tv);
        percentageView = findViewById(R.id.percentage_tv);
        available = findViewById(R.id.available_tv);
        trophyView = findViewById(R.id.trophy_img);
        prevButton = findViewById(R.id.prev_btn);
        nextButton = findViewById(R.id.next_btn);
        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        teamList = findViewById(R.id.recycler_view);
        teamList.setLayoutManager(manager);
        // The dividers follow the manager's vertical orientation, drawing one line between rows.
        DividerItemDecoration decoration = new DividerItemDecoration(teamList.getContext(),manager.getOrientation());
        teamList.addItemDecoration(decoration);
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hfhvrr);
        sizeStatsLayout();
        bindViews();
        adManager = new AdManager(this);
        pointsLabel = getResources().getString(R.string.points);
        firstIndex = 0;
        // Derived from the team count; an empty list gives -1.
        lastIndex = GameState.getInstance().getSettings().getTeams().size() - 1;
        if (getIntent().getExtras() != null) {
            // A missing key reads as 0, the first team.
            currentIndex = getIntent().getExtras().getInt("teamIndex");
        }
        showCurrentTeam();
        setupListeners();
        if (savedInstanceState != null) {
            // Restore the shown team after the activity is recreated
            teamList.postDelayed(new Runnable() {
                public void run() {
                    AppController.getInstance().loadDailyPrefs();
                    lastIndex = GameState.getInstance().getSettings().getTeams().size() - 1;
                    currentIndex = savedInstanceState.getInt("count");
                    showCurrentTeam();
                    available.setText(String.valueOf(Tokens.getInstance().getAvailable()));
                }
            }, 500);
        }
    }

    /**
     * Reached from the AdManager callback only when the reward was granted.
     */
    public void onRewardGranted() {
        Tokens.getInstance().onRewardGranted();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            // Turns off the transition animation when the screen is closing, not when it is merely
            // paused.
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume so a balance changed while this screen was hidden is shown.
        available.setText(String.valueOf(Tokens.getInstance().getAvailable()));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onCreate's delayed restore.
        outState.putInt("count", currentIndex);
    }

    /**
     * Any result AdManager reports goes to the callback registered in setupListeners.
     */
    public void showAdPrompt() {
        adManager.showAdPrompt();
    }
}
