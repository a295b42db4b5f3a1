/*
 * Runs one play session of a team word-guessing game. It binds the views, restores or creates the
 * Round held in gameManager, and drives each turn with a CountDownTimer whose ticks update the
 * timer text, a sliding fuse view and the flags that gate the answer buttons. The answer buttons
 * score the current team, record the answer and swap the shown word through a
 * RotatingWordFragment, and a ResultsFragment takes its place between turns and at the end. When
 * time runs out, onTimeUp cancels the timer and, after a fade, nextTurn either marks the winners
 * or moves to the next team and round. Lifecycle callbacks stop and restart the countdown through
 * the timerStopped and paused flags on the Round, and once the game is over the same four buttons
 * lead to restart, home, exit and team stats.
 */
package fou.by.com.taboom;

import android.animation.Animator;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import fou.by.com.taboom.ui.ResultsFragment;
import fou.by.com.taboom.ui.RotatingWordFragment;
import fou.by.com.taboom.game.Card;
import fou.by.com.taboom.game.GameSettings;
import fou.by.com.taboom.game.GameState;
import fou.by.com.taboom.game.Round;
import fou.by.com.taboom.game.SoundPlayer;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

public class GameActivity extends AppCompatActivity {
    private TextView cardTv,timerTv,statusTv;
    private Button positiveBtn,negativeBtn,bustBtn,pauseBtn,helpBtn;
    private RelativeLayout buttonsLayout;
    private LinearLayout teamContainer;
    private HorizontalScrollView teamScroll;
    private ArrayList<TextView> teamNameViews,teamScoreViews;
    private CountDownTimer countDownTimer;
    private Round gameManager;
    private Dialog pauseDialog;
    private RotateAnimation cardShakeAnim;
    private Animation addScoreAnim;
    private ArrayList<RelativeLayout> teamLayouts;
    private RotatingWordFragment wordFragment;
    private FragmentManager fragmentManager;
    private FragmentTransaction ft;
    /**
     * Both bundles are reused: every showWordFragment or showEndFragment call overwrites the same
     * keys before handing the bundle to a fragment.
     */
    private final Bundle wordArgs = new Bundle(),resultsArgs = new Bundle();
    /**
     * Set by the positive button just before addScoreAnim starts, because that animation's start
     * listener reads it to show "+n".
     */
    private static int lastPts;
    /**
     * fuseHeight stays -1 until the first startCountdown computes it; penaltyPoints is read from
     * the settings in setupGameUi.
     */
    private int fuseHeight = -1,penaltyPoints;
    private String lastRoundValue;
    private View fuse;
    /**
     * bustAllowed and passAllowed are refreshed on every tick (more than 7000 ms and more than
     * 3000 ms left), positAllowed blocks repeat correct answers, cardAnimIsOn marks a running card
     * shake, specialAlert marks the last penalty window, waitAfterAd blocks resumeGame and
     * openTeam after an ad fails to load, and animate is false while the word card is changing.
     */
    private boolean bustAllowed = true, passAllowed = true, positAllowed = true,
            cardAnimIsOn = false,specialAlert = false,
            waitAfterAd = false,animate = true;
    private float progress = 0;
    private AdManager adManager;
    /**
     * Chained with animListener2: the hide animation clears animate, its end shows the next word
     * with animListener2, and only that second animation's end sets animate back to true, so taps
     * are ignored through the whole hide-and-show sequence.
     */
    Animation.AnimationListener animlistener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            animate = false;

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            wordFragment.showWord(gameManager.getWord(),animListener2);

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };
    Animation.AnimationListener animListener2 = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            animate = false;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            animate = true;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };


    /**
     * The restore path and the fresh path both leave gameManager holding the cards and current
     * settings before any UI is built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hfhvrt);
        bindViews();

        // Ads are only loaded when GameState is ready; maybeShowInterstitial needs adManager to be
        // non-null, so otherwise no interstitial ever shows.
        if (GameState.getInstance().isReady())
            initAds();

        // Reads back the keys written by onSaveInstanceState; settings go into GameState first so
        // the restored Round can be given the same settings object, and the card list is attached
        // again from the cache before restoreState runs.
        if (savedInstanceState!=null) {
            AppController.getInstance().logError("gac","sisnn",null);
            GameState.getInstance().setDatabasePath(savedInstanceState.getString("count"));
            GameState.getInstance().setSettings((GameSettings) savedInstanceState.getParcelable("gs"));
            gameManager = savedInstanceState.getParcelable("gm");
            AppController.getInstance().loadLanguage();
            gameManager.setCards(getAllWords());
            gameManager.setSettings(GameState.getInstance().getSettings());
            gameManager.restoreState();
        }else{
            AppController.getInstance().logError("gac","n",null);
            // A fresh Round starts with the full configured time limit.
            gameManager = new Round(getAllWords());
            gameManager.setSettings(GameState.getInstance().getSettings());
            gameManager.setTimeLeft(GameState.getInstance().getSettings().getTimeLimit());
        }


        // Views are bound above, so the animations can use cardTv; the score views their listeners
        // use are built later by setupGameUi but are only touched once an animation runs.
        setupAnimations();
        setupButtonListeners();
        setupGameUi();


    }

    /**
     * Between turns (buttons hidden) or after the game ends, back asks to quit; during play it
     * pauses instead.
     */
    @Override
    public void onBackPressed(){

        if (AppController.getInstance().isClickDebounced()) return;

        AppController.getInstance().resetClickTimer();

        if (buttonsLayout.getVisibility() != View.VISIBLE || gameManager.isGameOver())
            showQuitDialog();
        else
            showPauseDialog();
    }

    /**
     * The keys here must match those read in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("count", GameState.getInstance().getDatabasePath());
        outState.putParcelable("gm",gameManager);
        outState.putParcelable("gs",GameState.getInstance().getSettings());

    }

    /**
     * A failed load sets waitAfterAd, which makes resumeGame and openTeam return early until a
     * dismissal clears it.
     */
    private void initAds(){
        adManager = new AdManager(this);
        adManager.loadInterstitial(new AdManager.AdCallback() {
            @Override
            public void onDismissed() {
                waitAfterAd = false;
            }

            @Override
            public void onFailed() {
                waitAfterAd = true;
            }
        });
    }

    /**
     * addScoreAnim flashes "+lastPts" in green on the current team's score for 160 ms, then shows
     * that team's total in black.
     */
    private void setupAnimations(){
        addScoreAnim = AnimationUtils.loadAnimation(GameActivity.this, R.anim.addscore_anim);
        addScoreAnim.setDuration(160);
        Animation.AnimationListener addscoreListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                teamScoreViews.get(gameManager.getCurrentTeamIndex()).setTextColor(Color.GREEN);
                teamScoreViews.get(gameManager.getCurrentTeamIndex()).setText(String.format(Locale.CANADA,"+%d", lastPts));
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                teamScoreViews.get(gameManager.getCurrentTeamIndex()).setTextColor(Color.BLACK);
                teamScoreViews.get(gameManager.getCurrentTeamIndex()).setText(String.format(Locale.CANADA,"%d",gameManager.getCurrentTeam().getScore()));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        addScoreAnim.setAnimationListener(addscoreListener);


            if (GameState.getInstance().getSettings().hasPenalty()) {
                // The card shake is built only when hasPenalty() is true; otherwise cardShakeAnim
                // stays null.
                int shakePivot = getResources().getDimensionPixelSize(R.dimen.redcardtv_width);
                // The rotation turns 0 to 40 degrees around an absolute pivot; for example a 200
                // px width gives the pivot (-20, 200), and cardTv is moved to x = -88, since (int)
                // -(200 / 2.25) truncates -88.9.
                cardShakeAnim = new RotateAnimation(0, 40, (-1 * shakePivot / 10), shakePivot);
                cardShakeAnim.setDuration(400);
                cardTv.setX((int) -(shakePivot / 2.25));


                // Score penalty: the card takes the penalty points off the current team
                Animation.AnimationListener shakeListener = new Animation.AnimationListener() {


                    // cardAnimIsOn is set here and cleared at the end, and playCardAnim and
                    // resetAndAnimate check it so a shake never restarts mid-run.
                    @Override
                    public void onAnimationStart(Animation animation) {
                        cardAnimIsOn = true;
                        cardTv.setVisibility(View.VISIBLE);
                        teamScoreViews.get(gameManager.getCurrentTeamIndex()).setTextColor(Color.RED);
                        teamScoreViews.get(gameManager.getCurrentTeamIndex()).setText(String.format(Locale.CANADA,"-%d",penaltyPoints));
                        YoYo.with(Techniques.Shake).duration(150).repeat(0).playOn(teamScoreViews.get(gameManager.getCurrentTeamIndex()));
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        cardTv.setVisibility(View.GONE);
                        teamScoreViews.get(gameManager.getCurrentTeamIndex()).setTextColor(Color.BLACK);
                        cardAnimIsOn = false;
                        // The penalty is taken off only when the shake ends, so the red "-n" stays
                        // visible for the 400 ms before the total updates.
                        gameManager.getCurrentTeam().addScore(penaltyPoints * -1);
                        teamScoreViews.get(gameManager.getCurrentTeamIndex()).setText(String.format(Locale.CANADA,"%d",gameManager.getCurrentTeam().getScore()));
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                };
                // Time penalty: only the timer is flagged
                if (GameState.getInstance().getSettings().getPenaltyType()==1){
                    // The time itself is taken off by gameManager.applyTimePenalty in
                    // resetAndAnimate; this listener only shows the card and the red timer.
                    shakeListener = new Animation.AnimationListener() {


                        @Override
                        public void onAnimationStart(Animation animation) {
                            cardAnimIsOn = true;
                            cardTv.setVisibility(View.VISIBLE);
                            timerTv.setTextColor(Color.RED);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            cardTv.setVisibility(View.GONE);
                            timerTv.setTextColor(Color.BLACK);
                            cardAnimIsOn = false;

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    };
                }
                cardShakeAnim.setAnimationListener(shakeListener);
    }

    }
    /**
     * Each handler first applies the shared click debounce; once the game is over the buttons
     * switch roles, with positive restarting, negative going home, bust offering the rate dialog
     * or exiting, and pause opening team stats.
     */
    private void setupButtonListeners() {
        positiveBtn.setOnClickListener(v -> {
            if (AppController.getInstance().isClickDebounced()) return;
            AppController.getInstance().resetClickTimer();

            if (positiveBtn.getVisibility() != View.VISIBLE) return;

            if (gameManager.isGameOver())
                restartGame();
            else if (wordFragment != null && animate && positAllowed) {
                // lastPts must be set before startAnimation, because addScoreAnim's start listener
                // formats it.
                lastPts = gameManager.getWordPoints();
                teamScoreViews.get(gameManager.getCurrentTeamIndex()).startAnimation(addScoreAnim);
                gameManager.getCurrentTeam().addScore(lastPts);
                gameManager.getCurrentTeam().addCorrect(1);
                gameManager.recordAnswer(1);
                // positAllowed is restored below only while passAllowed holds; once a tick has
                // reported 3000 ms or less, one correct answer is counted, the word stays and
                // further taps are ignored until resetRound sets the flag again.
                positAllowed = false;

                if (GameState.getInstance().getSettings().isIxosEnabled())
                    SoundPlayer.getInstance().play(0);

                if (passAllowed) {
                    refreshWordFragment(true);
                    gameManager.saveProgress();
                    positAllowed = true;
                }
            }
        });

        // Uses pass code 3 for recordAnswer, against 1 for correct and 2 for bust in the other
        // handlers.
        negativeBtn.setOnClickListener(v -> {
            if (AppController.getInstance().isClickDebounced()) return;
            AppController.getInstance().resetClickTimer();

            if (negativeBtn.getVisibility() == View.VISIBLE)
                if (gameManager.isGameOver())
                    goToHome();
                else if (wordFragment != null && animate && passAllowed) {

                    gameManager.usePass();
                    gameManager.getCurrentTeam().addPass(1);
                    // getNegativeLabel recomputes the remaining passes after usePass, and
                    // refreshWordFragment disables the button once canPass is false.
                    negativeBtn.setText(getNegativeLabel());
                    gameManager.recordAnswer(3);
                    refreshWordFragment(true);
                    gameManager.saveProgress();
                    if (GameState.getInstance().getSettings().isIxosEnabled())
                        SoundPlayer.getInstance().play(2);
                }
        });

        bustBtn.setOnClickListener(v -> {
            if (AppController.getInstance().isClickDebounced()) return;
            AppController.getInstance().resetClickTimer();

            if (bustBtn.getVisibility() != View.VISIBLE) return;

            if (gameManager.isGameOver()) {
                if (shouldShowRate())
                    showRateDialog();
                else
                    exitGame();
            } else if (wordFragment != null && animate) {
                gameManager.getCurrentTeam().addBust(1);
                gameManager.recordAnswer(2);

                // The bust sound is skipped inside the penalty window, where the time-penalty
                // branch goes straight to onTimeUp and its own sound.
                if (GameState.getInstance().getSettings().isIxosEnabled() && !specialAlert)
                    SoundPlayer.getInstance().play(1);

                // With a penalty set, 1 is the time-penalty mode and 2 the score-penalty mode.
                // cardShakeAnim exists only when hasPenalty() is true, so it is started only inside
                // this branch.
                if (GameState.getInstance().getSettings().hasPenalty()) {
                    int penaltyType = GameState.getInstance().getSettings().getPenaltyType();
                    // In the last window a bust ends the turn instead of taking time; for example
                    // with penaltyPoints 5, specialAlert holds below 6000 ms. Outside it, the word
                    // only animates while bustAllowed holds, and resetAndAnimate takes the time
                    // and restarts the countdown.
                    if (penaltyType == 1) {
                        if (!specialAlert) {
                            refreshWordFragment(bustAllowed);
                            gameManager.saveProgress();
                            resetAndAnimate();
                        } else {
                            if (!cardAnimIsOn) cardTv.startAnimation(cardShakeAnim);
                            onTimeUp();
                        }
                    } else if (penaltyType == 2) {
                        // Score penalty: the next word is shown, and the shake listener subtracts
                        // the points when it ends.
                        refreshWordFragment(bustAllowed);
                        gameManager.saveProgress();
                        playCardAnim();
                    }
                } else {
                    refreshWordFragment(bustAllowed);
                    gameManager.saveProgress();
                }
            }
        });

        // openTeam(0) adds no teamIndex extra, since only positive ids are passed on.
        pauseBtn.setOnClickListener(v -> {
            if (AppController.getInstance().isClickDebounced()) return;
            AppController.getInstance().resetClickTimer();

            if (gameManager.isGameOver())
                openTeam(0);
            else if (gameManager.getTimeLeft() > 0)
                showPauseDialog();
        });

        helpBtn.setOnClickListener(v -> {
            if (AppController.getInstance().isClickDebounced()) return;
            AppController.getInstance().resetClickTimer();

            Intent intent = new Intent(this, HelpActivity.class);
            intent.putExtra("help", "game");
            startActivity(intent);
            overridePendingTransition(R.anim.slidein_up, R.anim.do_nothing);
        });
    }

    /**
     * Used by onCreate and restartGame. resetRound shows a word but does not start the countdown;
     * startCountdown is reached through onResume, resumeGame or resetAndAnimate.
     */
    private void setupGameUi() {
        if (fragmentManager == null)
            fragmentManager = getSupportFragmentManager();

        penaltyPoints = GameState.getInstance().getSettings().getPenaltyValue();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Adding 999 ms before dividing shows the ceiling of the whole seconds, so 59400 ms
            // and 60000 ms both read 60. Older releases show the floor, 59.
            timerTv.setText(String.valueOf((gameManager.getTimeLeft() + 999) / 1000));
        } else {
            timerTv.setText(String.valueOf(gameManager.getTimeLeft() / 1000));
        }
        // cardTv shows the penalty as "-n" for the shake animation.
        cardTv.setText(String.format(Locale.CANADA,"-%d",penaltyPoints));
        if (gameManager.isLastRound())
            statusTv.setText(lastRoundValue);
        else
            statusTv.setText(gameManager.getRoundLabel());
        buildTeamViews();
        highlightCurrentTeam();
        // Three cases: turn and game both over shows winners; turn over only shows the results
        // fragment with the buttons hidden; otherwise a word is shown and a stored zero time or
        // pause is replayed.
        if (gameManager.isTurnOver())
            if (gameManager.isGameOver())
                showWinState();
            else {
                buttonsLayout.setVisibility(View.INVISIBLE);
                showEndFragment("no");
            }
        else {
                resetRound();
                if (gameManager.getTimeLeft() == 0)
                    onTimeUp();
                else if (gameManager.isPaused())
                    showPauseDialog();
        }
    }

    /**
     * getWinnerNames marks the cups and winner flags before the results fragment shows the names;
     * team tiles become clickable for stats, and the team is advanced before the highlight is
     * cleared from the tile at getLastTeamIndex.
     */
    private void showWinState() {
        statusTv.setText(getResources().getString(R.string.congratulations));
        showEndFragment(getWinnerNames());
        setEndButtons();
        buttonsLayout.setVisibility(View.VISIBLE);
        bindTeamClicks();
        gameManager.nextTeam();
        clearTeamHighlight();
    }

    /**
     * The pass button state is set before the word advances; with animation the old card hides
     * first and animlistener shows the new word, otherwise the word is swapped at once. With no
     * fragment only the Round state advances.
     */
    private void refreshWordFragment(boolean shouldAnimate){
        negativeBtn.setEnabled(gameManager.canPass());
        gameManager.nextWord();
        gameManager.syncState();
        if (wordFragment != null) {
            if (shouldAnimate) {
                wordFragment.hideCard(animlistener);

            } else{
                wordFragment.showWord(gameManager.getWord(),null);

            }
        }
    }

    /**
     * Any fragment tagged "wfr" is removed first, and the instance is reused with the current word
     * under "word".
     */
    private void showWordFragment(){
        removeWordFragment();


        if (wordFragment == null)
            wordFragment = new RotatingWordFragment();

        wordArgs.putParcelable("word", gameManager.getWord());

        wordFragment.setArguments(wordArgs);
        ft = fragmentManager.beginTransaction();
        if (!wordFragment.isAdded()) {
            ft.add(R.id.container, wordFragment, "wfr");
            ft.commit();
        }


    }

    /**
     * "end" carries "no" between turns or the winner names at game end, and the Round summary goes
     * under "null"; the word fragment is removed so only the results show.
     */
    private void showEndFragment(String value){
        removeResultsFragment();
        Fragment endFragment = new ResultsFragment();
        gameManager.syncState();
        resultsArgs.putString("teamname",gameManager.getCurrentTeam().getName());
        resultsArgs.putString("end",value);
        resultsArgs.putString("null",gameManager.getSummary());
        endFragment.setArguments(resultsArgs);
        removeWordFragment();
        if (!endFragment.isAdded()) {
            ft = fragmentManager.beginTransaction();
            ft.add(R.id.container, endFragment, "df");
            ft.commit();
        }
    }

    /**
     * A winner finishes the game and gives a 9-in-11 ad chance; otherwise progress is saved, team
     * and round advance, and the ad chance is 6 in 11.
     */
    private void nextTurn(){
        gameManager.getCurrentTeam().finishTurn();
        gameManager.endTurn();
        if (gameManager.hasWinner()) {
            gameManager.setFinished(true);
            showWinState();
            updateAverageTime();
                maybeShowInterstitial(9);
        }
        else {
            gameManager.saveProgress();
            updateStatus();
            highlightCurrentTeam();
            showEndFragment("no");
                maybeShowInterstitial(6);

        }
    }

    /**
     * Setting the time to 0 lets onPause skip stopTimer, and lets setupGameUi replay onTimeUp
     * after a restore while the turn is not yet marked over.
     */
    private void onTimeUp(){
        fuse.setVisibility(View.INVISIBLE);
        buttonsLayout.setVisibility(View.INVISIBLE);
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        timerTv.setText("");
        gameManager.setTimeLeft(0);
        if (GameState.getInstance().getSettings().isIxosEnabled()) {
            SoundPlayer.getInstance().stop();
            SoundPlayer.getInstance().play(3);
        }
        timerTv.setBackground(getResources().getDrawable(R.drawable.exp));
        // Moves the fuse to the top in 1 ms.
        fuse.animate().y(0).setDuration(1).start();
        Techniques techniques = Techniques.FadeOutUp;
        YoYo.with(techniques).duration(500).onEnd(new YoYo.AnimatorCallback() {
            @Override
            public void call(Animator animator) {
                // While stopped, the turn change waits for onPostResume
                if (stopped) {
                    turnEndPending = true;
                    return;
                }
                nextTurn();
            }
        }).playOn(timerTv);


    }

    /**
     * Starts the next turn with the full time limit and a fresh word, then fades the timer, fuse
     * and buttons back in; it does nothing while waitAfterAd is set.
     */
    public void resumeGame() {
        if (waitAfterAd) return;
        restartTimer();
        resetRound();


        Techniques techniques = Techniques.FadeInUp;
        YoYo.with(techniques).duration(500).playOn(timerTv);
        YoYo.with(techniques).duration(500).playOn(fuse);
        YoYo.with(techniques).duration(500).playOn(buttonsLayout);
    }

    /**
     * Divides the words played by the number of 30-second slots in the game; for example 60000 ms,
     * 2 teams and 3 rounds give 2 * 2 * 3 = 12 slots, and 24 words give 2.0. That value is
     * averaged with the stored one (default 3), giving 2.5, and saved with one decimal.
     * Locale.CANADA writes a '.' that parseDouble reads back.
     */
    private void updateAverageTime() {
        double avTurns = (double) gameManager.getWordCount()/ (GameState.getInstance().getSettings().getTimeLimit()/30000.0
                *GameState.getInstance().getSettings().getTeams().size()*GameState.getInstance().getSettings().getRounds());
        avTurns = (avTurns+Double.parseDouble(AppController.getInstance().getPref("cmo","3")))/2;
        AppController.getInstance().setPref("cmo",String.format(Locale.CANADA,"%.1f",avTurns));
    }


    /**
     * A negative pass count shows the infinity string; otherwise it shows passes left, for example
     * 3 allowed minus 1 used gives "2".
     */
    private String getNegativeLabel(){
        if (GameState.getInstance().getSettings().getPasoCount()<0)
             return getResources().getString(R.string.infinity);
        else
            return String.valueOf(GameState.getInstance().getSettings().getPasoCount() - gameManager.getCurrentTeam().getPassesUsed());

    }

    /**
     * Walks the teams once, keeping the best score in tmp; for example scores 5, 7, 7 give "A",
     * then "B" with the earlier cups cleared, then "B + C" with both cups shown. If every score is
     * 0 or less, it returns an empty string and marks no winner.
     */
    private String getWinnerNames(){
        // Starts at 0, so a team takes or shares the lead only with a score above 0.
        int tmp = 0;
        String teams = "";
        for (int i = 0 ; i < GameState.getInstance().getSettings().getTeams().size(); i++){
            if (GameState.getInstance().getSettings().getTeams().get(i).getScore() == tmp && tmp > 0) {
                teams = String.format("%s + %s",teams, GameState.getInstance().getSettings().getTeams().get(i).getName());
                GameState.getInstance().getSettings().getTeams().get(i).setWinner(true);
                teamContainer.getChildAt(i).findViewById(R.id.cup_imgview).setVisibility(View.VISIBLE);
            }
            if (GameState.getInstance().getSettings().getTeams().get(i).getScore() > tmp) {
                tmp = GameState.getInstance().getSettings().getTeams().get(i).getScore();
                teams = GameState.getInstance().getSettings().getTeams().get(i).getName();
                for (int j =0; j < GameState.getInstance().getSettings().getTeams().size(); j++){
                    teamContainer.getChildAt(j).findViewById(R.id.cup_imgview).setVisibility(View.INVISIBLE);
                    GameState.getInstance().getSettings().getTeams().get(j).setWinner(false);
                }
                teamContainer.getChildAt(i).findViewById(R.id.cup_imgview).setVisibility(View.VISIBLE);
               GameState.getInstance().getSettings().getTeams().get(i).setWinner(true);
           }
        }
        return teams;
    }

    /**
     * true centres the team row, false leaves it at the start.
     */
    private FrameLayout.LayoutParams buildLayoutParams(boolean pos){
        int gravity = Gravity.NO_GRAVITY;
        if (pos){
            gravity = Gravity.CENTER;
        }
        return new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                gravity);
    }

    private ArrayList<Card> getAllWords() {
        return AppController.getInstance().getCache().getAllWords();
    }


    /**
     * Marks GameState ready, opens MainActivity and finishes this activity with no transition
     * animation.
     */
    private void goToHome() {
        GameState.getInstance().setReady(true);
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * The previous highlight is cleared first; an index outside the built tiles shows an error and
     * exits.
     */
    private void highlightCurrentTeam(){
        clearTeamHighlight();
        int current = gameManager.getCurrentTeamIndex();
        if (current < 0 || current >= teamNameViews.size()) {
            Toast.makeText(GameActivity.this, getResources().getString(R.string.some_error), Toast.LENGTH_SHORT).show();
            exitGame();
        }
        try {
            if (teamNameViews.get(current) != null)
                teamNameViews.get(current).setTextColor(getResources().getColor(R.color.success_orange));
            if (teamLayouts.get(current)!= null)
                teamLayouts.get(current).setBackgroundResource(R.drawable.team_layout_bordered_bg);
            // With more than 3 teams the row scrolls so the tile before the current one sits at
            // the left edge; the scroll is posted to the view's queue so it runs after the current
            // work.
            if (GameState.getInstance().getSettings().getTeams().size() > 3) {
                teamScroll.post(() -> {
                    if (gameManager.getCurrentTeamIndex() > 1)
                        teamScroll.smoothScrollTo((int) teamLayouts.get(gameManager.getCurrentTeamIndex() - 1).getX(), 0);
                    else
                        teamScroll.smoothScrollTo(0, 0);
                });
            }
        } catch (Exception ex) {
            AppController.getInstance().logError("gmac", "curteamactive exception", ex);
            Toast.makeText(GameActivity.this, getResources().getString(R.string.some_error), Toast.LENGTH_SHORT).show();
            exitGame();
        }
    }

    /**
     * Returns false once the rate button has set pendingReset; otherwise true when the counter
     * under "gms" is a positive multiple of 3, such as 3 or 6.
     */
    private boolean shouldShowRate(){
        if (GameState.getInstance().pendingReset) return false;
        int n = Integer.parseInt(AppController.getInstance().getPref("gms","0"));
        return n>0&& n%3==0;
    }

    /**
     * Rate opens the store app page and falls back to the web page when no activity can open the
     * market link; cancel dismisses and exits.
     */
    private void showRateDialog(){
        final Dialog ratingDialog = new Dialog(this);
        if (ratingDialog.getWindow() != null)
            ratingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ratingDialog.setCancelable(false);
        ratingDialog.setContentView(R.layout.hfhjy);
        ((TextView)ratingDialog.findViewById(R.id.dialog_title_tv)).setText(R.string.rate_title);
        Button rateBtn = ratingDialog.findViewById(R.id.dialog_action_btn);
        rateBtn.setText(R.string.rate);
        rateBtn.setOnClickListener(v -> {
            GameState.getInstance().pendingReset = true;
            AppController.getInstance().setPref("rated","1");
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
            }
            ratingDialog.dismiss();
        });
        ratingDialog.findViewById(R.id.cancel_btn).setOnClickListener(v -> {
            ratingDialog.dismiss();
            exitGame();

        });
        ratingDialog.show();

    }

    /**
     * onPause is called after showing the dialog to stop the sound and timer; cancel clears paused
     * so onResume can restart the countdown from the stored time.
     */
    private void showQuitDialog(){
        Dialog quitDialog = new Dialog(this);
        quitDialog.setContentView(R.layout.hfhjy);
        quitDialog.setCancelable(false);
        if (quitDialog.getWindow() != null)
            quitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        quitDialog.findViewById(R.id.cancel_btn).setOnClickListener(v -> {
            quitDialog.dismiss();
            if (gameManager.isPaused()) {
                gameManager.setPaused(false);
            }

            onResume();
        });
        quitDialog.findViewById(R.id.dialog_action_btn).setOnClickListener(v -> {
            quitDialog.dismiss();

            // At game end a due rate prompt comes before exiting.
            if (shouldShowRate() && gameManager.isGameOver()) {
                showRateDialog();
            }else  exitGame();
        });
        quitDialog.show();
        onPause();
    }

    /**
     * onPause stops the timer before paused is set, so later onResume calls do not restart the
     * countdown until the dialog's layout tap clears paused.
     */
    private void showPauseDialog() {
        pauseDialog.setContentView(R.layout.hfhfp);
        ImageView soundBtn = pauseDialog.findViewById(R.id.ixos_img);
        pauseDialog.setCancelable(false);
        if (pauseDialog.getWindow() != null)
            pauseDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pauseDialog.findViewById(R.id.pause_layout).setOnClickListener(v -> {
            if (AppController.getInstance().isClickDebounced()) return;
            AppController.getInstance().resetClickTimer();

            pauseDialog.dismiss();
            gameManager.setPaused(false);
            onResume();

        });
        pauseDialog.findViewById(R.id.infoimg).setOnClickListener(v -> {
            if (AppController.getInstance().isClickDebounced()) return;
            AppController.getInstance().resetClickTimer();

            showQuitDialog();
            pauseDialog.dismiss();

        });
        // Toggles sound in the shared settings, which every SoundPlayer call in this class checks.
        soundBtn.setOnClickListener(v -> {
            AppController.getInstance().resetClickTimer();
            if (GameState.getInstance().getSettings().isIxosEnabled()) {
                GameState.getInstance().getSettings().setIxosEnabled(false);
                soundBtn.setBackgroundResource(R.drawable.sound_dis_button);
            } else {
                GameState.getInstance().getSettings().setIxosEnabled(true);
                soundBtn.setBackgroundResource(R.drawable.sound_en_button);
            }
        });
        if (!GameState.getInstance().getSettings().isIxosEnabled())
            soundBtn.setBackgroundResource(R.drawable.sound_dis_button);
        pauseDialog.show();
        YoYo.with(Techniques.ZoomIn).duration(100).repeat(0).playOn(Objects.requireNonNull(pauseDialog.getWindow()).getDecorView());
        onPause();
        gameManager.setPaused(true);
    }

    /**
     * pauseDialog is created once here and reused by every showPauseDialog call.
     */
    private void bindViews(){
        lastRoundValue = getResources().getString(R.string.last_round);
        cardTv = findViewById(R.id.card_tv);
        positiveBtn = findViewById(R.id.positive);
        negativeBtn = findViewById(R.id.negative);
        bustBtn = findViewById(R.id.bust_btn);
        pauseBtn = findViewById(R.id.pause_button);
        helpBtn = findViewById(R.id.help_btn);
        buttonsLayout = findViewById(R.id.buttons_layout);
        timerTv = findViewById(R.id.timer_tv);
        teamContainer = findViewById(R.id.team_layout);
        statusTv = findViewById(R.id.gyroi_tv);
        fuse = findViewById(R.id.fwtia_tv);
        teamScroll = findViewById(R.id.hor_scrollview);
        pauseDialog = new Dialog(this);

    }

    /**
     * Restores the in-play button look and labels after the end-game set; buildTeamViews calls it
     * on a restart.
     */
    private void setButtonBackgrounds(){
        positiveBtn.setBackground(getResources().getDrawable(R.drawable.positive_button));
        bustBtn.setBackground(getResources().getDrawable(R.drawable.negative_button));
        negativeBtn.setBackground(getResources().getDrawable(R.drawable.paso_allagi_button));
        pauseBtn.setBackground(getResources().getDrawable(R.drawable.puase_button));
        positiveBtn.setText(R.string.correct);
        bustBtn.setText(R.string.taboo);
        pauseBtn.setText(R.string.pause);
    }

    /**
     * Turns the four buttons into the end-game set; the pass button is enabled again because
     * refreshWordFragment may have disabled it.
     */
    private void setEndButtons(){
        positiveBtn.setBackground(getResources().getDrawable(R.drawable.refresh_btn));
        bustBtn.setBackground(getResources().getDrawable(R.drawable.home_btn));
        negativeBtn.setText(R.string.settings);
        negativeBtn.setEnabled(true);
        negativeBtn.setBackground(getResources().getDrawable(R.drawable.settings_game_button));
        pauseBtn.setBackground(getResources().getDrawable(R.drawable.stats_game_button));
        positiveBtn.setText(R.string.restart);
        bustBtn.setText(R.string.home);
        pauseBtn.setText(R.string.stats);
    }

    private void clearTeamHighlight() {
        teamNameViews.get(gameManager.getLastTeamIndex()).setTextColor(getResources().getColor(R.color.black_light));
        teamLayouts.get(gameManager.getLastTeamIndex()).setBackgroundResource(R.drawable.team_layout_bg);
    }

    /**
     * The first call inflates one tile per team with its index as view id, which bindTeamClicks
     * passes to openTeam; two or fewer teams are centred. Later calls reuse the tiles and only
     * reset scores and buttons.
     */
    private void buildTeamViews(){

        if (teamLayouts !=null){
            resetScores();
            setButtonBackgrounds();
        }else {
            teamNameViews = new ArrayList<>();
            teamScoreViews = new ArrayList<>();
            teamLayouts = new ArrayList<>();

            if (GameState.getInstance().getSettings().getTeams().size() > 2)
                teamContainer.setLayoutParams(buildLayoutParams(false));
            else
                teamContainer.setLayoutParams(buildLayoutParams(true));

            for (int i = 0; i < GameState.getInstance().getSettings().getTeams().size(); i++) {
                View newTeam = LayoutInflater.from(this).inflate(R.layout.hfhrgt, teamContainer, false);
                newTeam.setId(i);
                TextView nameView = newTeam.findViewById(R.id.team_tv);
                TextView scoreView = newTeam.findViewById(R.id.scor_tv);
                nameView.setText(GameState.getInstance().getSettings().getTeams().get(i).getName());
                scoreView.setText(String.valueOf(GameState.getInstance().getSettings().getTeam(i).getScore()));
                teamNameViews.add(nameView);
                teamScoreViews.add(scoreView);
                teamLayouts.add((RelativeLayout) newTeam);
                teamContainer.addView(newTeam);

            }
        }
    }

    /**
     * Stops the sound and removes both tagged fragments before finishing.
     */
    public void exitGame() {
        SoundPlayer.getInstance().stop();
        removeResultsFragment();
        removeWordFragment();
        finish();
        overridePendingTransition(R.anim.slidein_right, R.anim.slidout_left);
    }

    /**
     * Looks the fragment up by tag, so it works with a reused or restored instance; any exception
     * is logged.
     */
    public void removeWordFragment() {
        try {
            if (fragmentManager.findFragmentByTag("wfr") != null) {
                ft = fragmentManager.beginTransaction();
                ft.remove(Objects.requireNonNull(fragmentManager.findFragmentByTag("wfr")));
                ft.disallowAddToBackStack();
                ft.commit();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            AppController.getInstance().logError("gmac", "rmwfr exception", ex);

        }
    }

    public void removeResultsFragment(){
        try {
            if (fragmentManager.findFragmentByTag("df") != null) {
                ft = fragmentManager.beginTransaction();
                ft.remove(Objects.requireNonNull(fragmentManager.findFragmentByTag("df")));
                ft.disallowAddToBackStack();
                ft.commit();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            AppController.getInstance().logError("gmac", "rm dgfrgm exception", ex);
        }
    }

    /**
     * Wrapping back to team 0 starts a new round; for example with 3 teams, moving on from index 2
     * gives 0 and calls nextRound.
     */
    private void updateStatus() {
        gameManager.nextTeam();
        if (gameManager.getCurrentTeamIndex() == 0) {
            gameManager.nextRound();
        }

        statusTv.setText(gameManager.isLastRound() ? lastRoundValue : gameManager.getRoundLabel());
    }

    /**
     * The teams are reset in the shared settings before a new Round is built on the same card
     * list.
     */
    private void restartGame() {
        GameState.getInstance().getSettings().resetTeams();
        gameManager = new Round(getAllWords());
        gameManager.setSettings(GameState.getInstance().getSettings());
        setupGameUi();

    }

    /**
     * Hides every cup, drops the stats click listeners and shows each team's reset score.
     */
    private void resetScores() {
        if (GameState.getInstance().getSettings().getTeams() != null && teamScoreViews != null && teamContainer != null) {
            for (int i = 0; i < GameState.getInstance().getSettings().getTeams().size(); i++) {
                teamContainer.getChildAt(i).findViewById(R.id.cup_imgview).setVisibility(View.INVISIBLE);
                teamContainer.getChildAt(i).setOnClickListener(null);
                teamScoreViews.get(i).setText(String.valueOf(GameState.getInstance().getSettings().getTeam(i).getScore()));
            }
        }
    }

    /**
     * Each tile's id is its team index; tile 0 opens stats without an index, the same as the stats
     * button.
     */
    private void bindTeamClicks(){
        int teamCount = teamContainer.getChildCount();
        for (int i=0;i<teamCount;i++)
            teamContainer.getChildAt(i).setOnClickListener(v -> {
                if (AppController.getInstance().isClickDebounced()) return;
                AppController.getInstance().resetClickTimer();
                openTeam(v.getId());
            });
    }

    /**
     * Does nothing while waitAfterAd is set; only a positive id is sent as teamIndex.
     */
    public void openTeam(int id){
        if (waitAfterAd) return;
        Intent intent = new Intent(this, TeamStatsActivity.class);
        if (id > 0)
        intent.putExtra("teamIndex", id);
        startActivity(intent);
        overridePendingTransition(0,0);
    }

    /**
     * Skipped while a shake is running.
     */
    private void playCardAnim() {
        if (!cardAnimIsOn) cardTv.startAnimation(cardShakeAnim);
    }

    /**
     * Stops the countdown, lets the Round take the penalty from the time left, and starts a new
     * countdown from the reduced value.
     */
    private void resetAndAnimate() {
        stopTimer();
        gameManager.applyTimePenalty();
        startCountdown();
        gameManager.setTimerStopped(false);
        if (!cardAnimIsOn) cardTv.startAnimation(cardShakeAnim);
    }

    /**
     * Resets the Round to the full time limit before counting down.
     */
    private void restartTimer() {
        gameManager.setTimeLeft(GameState.getInstance().getSettings().getTimeLimit());
        startCountdown();
    }

    /**
     * Swaps the results fragment for a word and re-enables correct answers; with 10000 ms or less
     * left it shows the last-seconds drawable without a fuse.
     */
    private void resetRound(){
        gameManager.nextWord();
        removeResultsFragment();
        showWordFragment();
        positAllowed = true;
        if (gameManager.getTimeLeft() <= 10000) {
            timerTv.setBackground(getResources().getDrawable(R.drawable.bombaki));
            fuse.setVisibility(View.INVISIBLE);
        } else {
            timerTv.setBackground(getResources().getDrawable(R.drawable.bomb_xwris));
            fuse.setVisibility(View.VISIBLE);
        }
        timerTv.setVisibility(View.VISIBLE);
        buttonsLayout.setVisibility(View.VISIBLE);
        negativeBtn.setText(getNegativeLabel());
        negativeBtn.setEnabled(gameManager.canPass());

    }

    /**
     * fuseHeight is bombtv_height / (5.7 * dp) * dp rounded, so the density cancels; for example
     * 114 px gives 20. Any previous timer is cancelled so only one drives the turn.
     */
    private void startCountdown(){
        if (fuseHeight == -1) {
            float dp = getResources().getDisplayMetrics().density;
            fuseHeight = (int) (((getResources().getDimension(R.dimen.bombtv_height)) / (5.7f * dp)) * dp + 0.5f);
        }
        if (countDownTimer != null){
            countDownTimer.cancel();
            countDownTimer = null;
        }
        countDownTimer = new CountDownTimer(gameManager.getTimeLeft(), 1000) {

            public void onFinish() {

                onTimeUp();
            }

            public void onTick(long millisUntilFinished) {
                gameManager.setTimeLeft(millisUntilFinished);
                // The newer-release display adds 1000 ms, so 45300 ms shows 46 and older releases
                // show 45.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && !gameManager.isTimerStopped()) {
                    timerTv.setText(String.valueOf((millisUntilFinished+1000)/1000));
                } else {
                    timerTv.setText(String.valueOf(millisUntilFinished/1000));
                }
                // The fuse shrinks over the time left above the last ten seconds
                progress = (float) (GameState.getInstance().getSettings().getTimeLimit()-10000)/(millisUntilFinished-10000);
                // Worked example with a 60000 ms limit: at 35000 ms left, progress is 50000 /
                // 25000 = 2, so the fuse sits at half of fuseHeight. At the full limit progress
                // is 1 and it sits at 0.
                fuse.setY( fuseHeight-(((float)fuseHeight)/progress));
                // With penaltyPoints 5, specialAlert holds once fewer than 6000 ms remain.
                bustAllowed = millisUntilFinished > 7000;
                passAllowed = millisUntilFinished > 3000;
                specialAlert = millisUntilFinished < penaltyPoints * 1000L + 1000;

                // Within the last ten seconds, every tick above 500 ms shows the last-seconds
                // drawable, hides the fuse and plays a Tada.
                if (millisUntilFinished < 10000 && millisUntilFinished > 500) {
                    timerTv.setBackground(getResources().getDrawable(R.drawable.bombaki));
                    fuse.setVisibility(View.INVISIBLE);
                    YoYo.with(Techniques.Tada).duration(500).playOn(timerTv);
                }


            }
        }.start();
    }

    /**
     * timerStopped tells onResume that a new countdown is needed.
     */
    private void stopTimer(){
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        fuse.animate().cancel();
        gameManager.setTimerStopped(true);


    }

    /**
     * Cancels the timer, resets the teams and releases the Round; the "gms" counter goes up unless
     * pendingReset is set or a rate prompt is due in an unfinished game, so a counter of 3 stays
     * at 3 until the prompt can show.
     */
    @Override
    public void onDestroy() {
        if (countDownTimer != null)
            countDownTimer.cancel();
        GameState.getInstance().getSettings().resetTeams();
        GameState.getInstance().setReady(true);
        if (gameManager != null){
            gameManager.release();
        }
        if (teamNameViews!=null){
            if (teamScoreViews != null){
                if (teamContainer != null) {
                    teamNameViews.clear();
                    teamScoreViews.clear();
                    teamContainer.removeAllViews();
                }
            }
        }


        if (!GameState.getInstance().pendingReset) {
            if (!(gameManager != null && shouldShowRate() && !gameManager.isGameOver())) {
                int n = Integer.parseInt(AppController.getInstance().getPref("gms", "0"));
                AppController.getInstance().setPref("gms", String.valueOf(n + 1));
            }
        }

        super.onDestroy();
    }


    /**
     * With no time left the timer is not stopped, so timerStopped is not set and onResume starts
     * no countdown.
     */
    @Override
    public void onPause() {
        super.onPause();
        SoundPlayer.getInstance().stop();
        if (gameManager.getTimeLeft() > 0)
            stopTimer();

    }

    /**
     * Counts down again from the time stored by the last tick, unless the pause dialog is open.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (gameManager.isTimerStopped() && !gameManager.isPaused()) {
            startCountdown();
            gameManager.setTimerStopped(false);
        }
    }
    /**
     * stopped is set in onStop and cleared in onPostResume; turnEndPending records a turn end that
     * happened while stopped.
     */
    private boolean stopped = false;
    private boolean turnEndPending = false;

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }

    /**
     * Runs the turn change that onTimeUp deferred while the activity was stopped.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        stopped = false;
        if (turnEndPending) {
            nextTurn();
            turnEndPending = false;
        }
    }

    /**
     * nextInt(11) gives 0 to 10, so the ad shows chance times in 11; for example chance 6 accepts
     * 5 to 10. onPause stops the timer before the ad shows.
     */
    private void maybeShowInterstitial(int chance) {
        if (GameState.getInstance().isReady() && adManager != null) {
            if (new Random().nextInt(11) > 10 - chance) {
                onPause();
                adManager.showInterstitial();
            }
        }
    }

}
