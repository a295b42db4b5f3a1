/*
 * Shows the screen between turns of a game: the next team's prompt, a notice that no words are
 * left, or the final ranking. onCreate reads the arguments into the pending and ended flags, and
 * onCreateView picks one of these views from those flags. A tap on the main layout or on one of
 * the buttons sends control back to GameActivity or on to another screen. The ranking is drawn
 * from the team list held in the shared GameState settings.
 */
package fou.by.com.taboom.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import fou.by.com.taboom.AppController;
import fou.by.com.taboom.GameActivity;
import fou.by.com.taboom.MainActivity;
import fou.by.com.taboom.R;
import fou.by.com.taboom.WordSendActivity;
import fou.by.com.taboom.game.Deck;
import fou.by.com.taboom.game.GameState;

import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

public class ResultsFragment extends Fragment {

    private String teamName;
    /**
     * Holds the argument stored under the key null. false means no pending notice, true means a
     * notice whose tap exits the game, and any other value shows the continue, settings and
     * add-card buttons.
     */
    private String resultFlag;
    private LinearLayout winnersLayout;
    private TextView tvTitle;
    private TextView tvHint;
    private ScrollView scrollView;
    /**
     * True unless the end argument is exactly no, so a missing end argument counts as ended.
     */
    private boolean ended = false;
    private boolean pending = false;

    private void notifyHostDone() {
        if (getActivity() instanceof GameActivity) {
            ((GameActivity) getActivity()).exitGame();
        }
    }

    public static String getDatabasePath() {
        return GameState.getInstance().getDatabasePath();
    }

    private void openAddCard() {
        // Opens the next screen, then finishes the host activity with no transition animation, so
        // back does not return to it.
        startActivity(new Intent(getActivity(), WordSendActivity.class));
        Objects.requireNonNull(getActivity()).finish();
        getActivity().overridePendingTransition(0, 0);
    }

    private void openSettings() {
        startActivity(new Intent(getActivity(), MainActivity.class));
        Objects.requireNonNull(getActivity()).finish();
        getActivity().overridePendingTransition(0, 0);
    }

    private void requestNextTurn() {
        if (getActivity() instanceof GameActivity) {
            ((GameActivity) getActivity()).openTeam(-1);
        }
    }

    private void showWinners() {
        tvTitle.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        // highest score first
        Collections.sort(GameState.getInstance().getSettings().getTeams(), new Comparator<Deck>() {
            @Override
            public int compare(Deck first, Deck second) {
                return second.getScore() - first.getScore();
            }
        });
        for (int i = 0; i < GameState.getInstance().getSettings().getTeams().size(); i++) {
            // Rows are added in score order, so the first row holds the highest score; scores 12,
            // 30 and 7 give rows reading 30, 12, 7.
            View row = getLayoutInflater().inflate(R.layout.hfhvvn, null);
            Deck team = GameState.getInstance().getSettings().getTeams().get(i);
            RelativeLayout winnerLayout = row.findViewById(R.id.winner_layout);
            TextView nameText = row.findViewById(R.id.winner_template_tv);
            TextView pointsText = row.findViewById(R.id.points_template_tv);
            ImageView cupImage = row.findViewById(R.id.cup_imgview);
            cupImage.setVisibility(View.GONE);
            nameText.setText(team.getName());
            pointsText.setText("(" + team.getScore() + ")");
            // Only teams flagged as winners show the cup and the bounce, since the cup starts
            // hidden on each row.
            if (team.isWinner()) {
                cupImage.setVisibility(View.VISIBLE);
                // The bounce keeps running with no end.
                YoYo.with(Techniques.BounceInLeft).duration(2000).repeat(YoYo.INFINITE).playOn(winnerLayout);
            }
            winnersLayout.addView(row);
        }
        // back to the original team order
        Collections.sort(GameState.getInstance().getSettings().getTeams(), new Comparator<Deck>() {
            @Override
            public int compare(Deck first, Deck second) {
                // The sort acts on the shared list in GameState, so it has to be undone here
                // because getTeam reaches teams by position.
                return first.getIndex() - second.getIndex();
            }
        });
        tvHint.setText(getResources().getString(R.string.click_for_stats));
    }

    private void showPendingChoices(View view) {
        tvTitle.setText(getResources().getString(R.string.no_word));
        tvHint.setText(getResources().getString(R.string.settings_changed));
        final LinearLayout buttons = view.findViewById(R.id.diafr_buttons_layout);
        buttons.setVisibility(View.VISIBLE);
        view.findViewById(R.id.diafr_continue_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click handler returns early while the shared debounce is active and
                // otherwise restarts the timer, so a double tap acts only once.
                if (AppController.getInstance().isClickDebounced()) {
                    return;
                }
                AppController.getInstance().resetClickTimer();
                buttons.setVisibility(View.GONE);
                // Clearing pending makes the next tap on the main layout resume the game instead
                // of being ignored.
                pending = false;
                showYourTurn();
            }
        });
        view.findViewById(R.id.diafr_settings_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppController.getInstance().isClickDebounced()) {
                    return;
                }
                AppController.getInstance().resetClickTimer();
                openSettings();
            }
        });
        view.findViewById(R.id.diafr_add_card_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppController.getInstance().isClickDebounced()) {
                    return;
                }
                AppController.getInstance().resetClickTimer();
                openAddCard();
            }
        });
    }

    private void showYourTurn() {
        tvTitle.setText(String.format("%s \n%s", teamName, getResources().getString(R.string.your_turn)));
        tvHint.setText(getResources().getString(R.string.click_when_ready));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // requireNonNull makes a missing result flag fail here rather than at the later equals
            // calls.
            resultFlag = getArguments().getString("null");
            Objects.requireNonNull(resultFlag);
            pending = !resultFlag.equals("false");
            teamName = getArguments().getString("teamname");
            ended = !Objects.equals(getArguments().getString("end"), "no");
            if (ended) {
                // When ended, the value of the end argument replaces the team name.
                teamName = getArguments().getString("end");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.hfhjk, container, false);
        LinearLayout mainLayout = rootView.findViewById(R.id.main_layout);
        tvTitle = rootView.findViewById(R.id.title_texview);
        tvHint = rootView.findViewById(R.id.klik_tv);
        winnersLayout = rootView.findViewById(R.id.winners_layout);
        scrollView = rootView.findViewById(R.id.scrollView);
        winnersLayout.removeAllViews();
        tvTitle.setVisibility(View.VISIBLE);
        // pending is checked first, so the notice wins over the ranking when both flags are set.
        if (pending) {
            if (resultFlag.equals("true")) {
                tvTitle.setText(getResources().getString(R.string.no_word));
                tvHint.setText(getResources().getString(R.string.click_for_exit));
            } else {
                showPendingChoices(rootView);
            }
        } else if (ended) {
            showWinners();
        } else {
            showYourTurn();
        }
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppController.getInstance().isClickDebounced()) {
                    return;
                }
                AppController.getInstance().resetClickTimer();
                // Ended (and not pending) goes to the next team, not pending resumes play, and
                // pending "true" exits; any other pending state ignores the tap and leaves it to
                // the buttons.
                if (ended && !pending) {
                    requestNextTurn();
                } else if (!pending) {
                    if (getActivity() instanceof GameActivity) {
                        ((GameActivity) getActivity()).resumeGame();
                    }
                } else if (resultFlag.equals("true")) {
                    pending = false;
                    notifyHostDone();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // ended goes back to false with the view, and only onCreate sets it again.
        ended = false;
        if (winnersLayout != null) {
            winnersLayout.removeAllViews();
        }
        super.onDestroyView();
    }
}
