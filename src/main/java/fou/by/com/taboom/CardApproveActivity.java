/*
 * Runs a voting screen where the user approves or declines, one at a time, cards downloaded for a
 * chosen language. onCreate binds views, builds the callbacks and animations, then requests the
 * language list. The language callback picks the index matching GameState's language and loads
 * cards, and the card callback shows the first card or an empty state. A vote spends a Tokens
 * count, goes out through WebApi, and on success a status stamp bounces, then chains through the
 * leave and enter animations to the next card, which re-enables voting. Voted card ids pile up in
 * votedCardIds and are stored in the cache on pause or language change, and that cached array for
 * the language is sent with each download; pending flags let onRestart resend requests that onStop
 * cancelled.
 */
package fou.by.com.taboom;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import fou.by.com.taboom.game.Card;
import fou.by.com.taboom.game.GameState;
import fou.by.com.taboom.game.Language;
import fou.by.com.taboom.game.SoundPlayer;
import fou.by.com.taboom.game.Tokens;
import fou.by.com.taboom.ui.WordCardFragment;

import app.support.BatchListener;
import app.support.FlagListener;
import app.support.ItemsListener;
import support.SanitizeUtil;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/**
 * Acts as the click listener for every tappable view wired in bindViews, so all taps go through
 * onClick and its shared debounce.
 */
public class CardApproveActivity extends AppCompatActivity implements View.OnClickListener {

    private FragmentManager fragmentManager;
    /**
     * Reused for each add or remove, so it only ever holds the most recently begun transaction.
     */
    private FragmentTransaction fragmentTransaction;
    private AdManager adManager;
    /**
     * Created once in initState and reused for every card; hasCard treats a null fragment as
     * having no card to show.
     */
    private WordCardFragment cardFragment;
    private BatchListener languagesCallback;
    private ItemsListener cardsCallback;
    private Animation enterAnim;
    private Animation leaveAnim;

    /**
     * Set by enableVoting once a card is fully shown and cleared on a vote tap, so a second tap
     * sends nothing until the result arrives or the next card finishes entering.
     */
    private boolean votingEnabled = false;
    /**
     * Copied from the current card in loadCurrentCard; updateProgress and the failed-vote path
     * read these copies, not the card.
     */
    private int votesUp = 0;
    private int votesDown = 0;
    private RelativeLayout likeLayout;
    private RelativeLayout noCardsLayout;
    private RelativeLayout thumbsUpLayout;
    private RelativeLayout thumbsDownLayout;
    private RelativeLayout improveButton;
    private ArrayList<Language> languageList;
    private ArrayList<Card> cardList;

    private TextView statusText;
    private TextView thumbsUpText;
    private TextView thumbsDownText;
    private TextView progressText;
    private TextView languageText;
    private TextView approvesCounterText;
    private ProgressBar progressBar;
    /**
     * Ids of cards voted on successfully since the last flush; sendVotes stores them in the cache,
     * after which the list is replaced with an empty one.
     */
    private ArrayList<Integer> votedCardIds;
    /**
     * Index into languageList; first found by matching GameState's language, later changed only
     * through the language dialog.
     */
    private int languageIndex;
    /**
     * Id captured when a vote is sent, so onVoteResult records the card the request was about.
     */
    private int votingCardId;
    /**
     * The dialog's pending choice, applied to languageIndex only when the dialog's action is
     * clicked.
     */
    private int selectedLanguageIndex;
    /**
     * Computed once in bindViews and sent with every card download.
     */
    private int userHash;

    /**
     * Static, so other classes can read it; true from onResume until onStop.
     */
    public static boolean resumed;
    // 1 = approve, 0 = decline
    private int voteValue = 0;
    /**
     * Position in cardList; reset to 0 on each download and raised by advanceCard, and hasCard
     * compares it with the list size.
     */
    private int cardIndex = 0;
    /**
     * A card download or vote is in flight. onStop cancels it, and onRestart sends it again.
     */
    private boolean cardsPending, votePending;
    FlagListener voteCallback;

    /**
     * Empty state: hides the voting row and the improve button, removes the card fragment and
     * draws the bar as primary 0 over secondary 100, the same look updateProgress uses for a card
     * with no votes.
     */
    public void showNoCards() {
        likeLayout.setVisibility(View.GONE);
        removeCardFragment();
        improveButton.setVisibility(View.INVISIBLE);
        progressBar.setIndeterminate(false);
        progressBar.setProgress(0);
        progressBar.setSecondaryProgress(100);
        progressText.setText("");
        statusText.setVisibility(View.GONE);
        noCardsLayout.setVisibility(View.VISIBLE);
    }


    /**
     * Called with a freshly downloaded list; a successful download that returned no cards still
     * ends in the empty state.
     */
    public void showCardsOrEmpty() {
        if (!hasCard()) {
            showNoCards();
        } else {
            noCardsLayout.setVisibility(View.GONE);
            likeLayout.setVisibility(View.VISIBLE);
            showCardFragment();
        }
    }

    /**
     * True only when the fragment exists, the list is loaded and cardIndex is in range; with 3
     * cards, cardIndex 3 gives false, which is how the end of the deck is detected.
     */
    private boolean hasCard() {
        return cardFragment != null && cardList != null && cardList.size() > cardIndex;
    }

    private void openImprove() {
        // The card travels through the GameState singleton rather than the intent, and this
        // activity stays open underneath, unlike openAddWord.
        GameState.getInstance().setCurrentCard(currentCard());
        Intent i = new Intent(CardApproveActivity.this, WordSendActivity.class);
        i.putExtra("improve", languageIndex);
        startActivity(i);
        overridePendingTransition(0, 0);
    }

    /**
     * Must run before initState and the language download, since the download, loadCards and
     * sendVote hand these listeners to WebApi.
     */
    private void setupCallbacks() {
        adManager.setResultCallback(new AdManager.RewardCallback() {
            @Override
            public void onRewardResult(boolean result) {
                // Only a granted reward adds a vote; otherwise the counter is left unchanged.
                if (result) {
                    refreshApprovesCounter();
                }
            }
        });
        languagesCallback = new BatchListener() {
            @Override
            public void onBatch(boolean success, ArrayList<Language> languages) {
                if (success) {
                    // The counter is refreshed only on success, but the list is stored and cards
                    // are requested either way.
                    approvesCounterText.setText(String.format(Locale.CANADA, "%d", Tokens.getInstance().getDisplayCount()));
                }
                languageList = languages;
                languageIndex = Language.indexOfWeb(languageList, GameState.getInstance().getLanguageValue(true));
                loadCards();
            }
        };
        cardsCallback = new ItemsListener() {
            @Override
            public void onItems(boolean success, ArrayList<Card> cards) {
                // Cleared first so onRestart does not resend a download that has already answered.
                cardsPending = false;
                cardList = cards;
                // A new list always starts from its first card, whatever position the previous
                // list had reached.
                cardIndex = 0;
                if (success) {
                    showCardsOrEmpty();
                } else {
                    showNoCards();
                }
            }
        };
        voteCallback = new FlagListener() {
            @Override
            public void onToggle(boolean success) {
                onVoteResult(success);
            }
        };
    }

    private void advanceCard() {
        // Raised before the leave animation starts, so its end listener tests and shows the next
        // card, not the one that just got its stamp.
        cardIndex++;
        // The improve button belongs to the card that is leaving.
        improveButton.setVisibility(View.INVISIBLE);
        cardFragment.restartAnimation(leaveAnim);
        statusText.startAnimation(leaveAnim);
    }

    private void openHelp() {
        Intent i = new Intent(CardApproveActivity.this, HelpActivity.class);
        i.putExtra("help", "approve");
        startActivity(i);
        overridePendingTransition(R.anim.slidein_up, R.anim.do_nothing);
    }

    /**
     * The choice is held in selectedLanguageIndex while the dialog is open; confirming the
     * language already in use changes nothing and reloads nothing.
     */
    private void showLanguageDialog() {
        selectedLanguageIndex = languageIndex;
        final LanguagePickerDialog dialog = new LanguagePickerDialog(this, languageList, languageIndex);
        dialog.show();
        dialog.setTitle(R.string.card_language);
        dialog.setSelectionListener(new LanguagePickerDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(int index) {
                selectedLanguageIndex = index;
            }
        });
        dialog.setActionListener(new LanguagePickerDialog.ActionClickListener() {
            @Override
            public void onActionClick(View v) {
                dialog.dismiss();
                if (selectedLanguageIndex != languageIndex) {
                    // Flushed before languageIndex changes, because sendVotes stores the ids under
                    // currentLanguageKey(), which must still name the old language.
                    if (votedCardIds.size() > 0) {
                        sendVotes();
                    }
                    languageIndex = selectedLanguageIndex;
                    languageText.setText(String.format(Locale.CANADA, "%s", languageList.get(languageIndex).getName()));
                    // A new list keeps ids voted under the old language from being stored under
                    // the new key.
                    votedCardIds = new ArrayList<>();
                    loadCards();
                }
            }
        });
    }

    private void removeCardFragment() {
        // Commits only when a fragment with that tag is attached, so calling it on the empty state
        // or at restore time is harmless.
        if (fragmentManager.findFragmentByTag("caf") != null) {
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(Objects.requireNonNull(fragmentManager.findFragmentByTag("caf")));
            fragmentTransaction.disallowAddToBackStack();
            fragmentTransaction.commit();
        }
    }


    /**
     * Writes the voted ids to the cache under the current language; getApprovedIds reads the same
     * cache entry back for the next download.
     */
    private void sendVotes() {
        AppController.getInstance().getCache().updateApproves(currentLanguageKey(), votedCardIds);
    }


    private void showApproved() {
        // Sets the green approved look before the shared stamp animation, whose end advances to
        // the next card.
        SoundPlayer.getInstance().play(5);
        statusText.setBackground(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.approved_card_bg, null));
        statusText.setTextColor(getResources().getColor(R.color.success_green));
        statusText.setText(getResources().getString(R.string.card_approved));
        animateStatus();
    }

    private void showDeclined() {
        // The decline twin of showApproved, with the red look; the sound and animation are the
        // same.
        SoundPlayer.getInstance().play(5);
        statusText.setBackground(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.declined_card_bg, null));
        statusText.setTextColor(getResources().getColor(R.color.red));
        statusText.setText(getResources().getString(R.string.card_declined));
        animateStatus();
    }

    /**
     * Chains the card transition: leaveAnim ending shows the next word with enterAnim, or the
     * empty state; enterAnim ending loads that card's counts and re-enables voting through
     * showCard.
     */
    private void setupAnimations() {
        enterAnim = AnimationUtils.loadAnimation(this, R.anim.approve_card_enter_anim);
        leaveAnim = AnimationUtils.loadAnimation(this, R.anim.approve_card_leave_start_anim);
        enterAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (hasCard()) {
                    loadCurrentCard();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        leaveAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (hasCard()) {
                    statusText.setVisibility(View.GONE);
                    cardFragment.showWord(currentCard(), enterAnim);
                } else {
                    showNoCards();
                    // enterAnim's end listener runs here too, but hasCard is false, so it only
                    // animates the empty layout.
                    noCardsLayout.startAnimation(enterAnim);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

    }


    /**
     * Needs bindViews to have run, as it writes to languageText and statusText; the language label
     * shows GameState's value until the dialog changes it.
     */
    private void initState() {
        languageText.setText(GameState.getInstance().getLanguageValue(false));
        cardFragment = new WordCardFragment();
        setupAnimations();
        votedCardIds = new ArrayList<>();
        statusText.setVisibility(View.INVISIBLE);
    }

    /**
     * Precondition: hasCard() is true, since currentCard() indexes the list directly.
     */
    private void loadCurrentCard() {
        votesUp = currentCard().getVotesUp();
        votesDown = currentCard().getVotesDown();
        showCard();
    }


    private void bindViews() {

        // Stored here because removeCardFragment and showCardFragment use it; the restore path in
        // onCreate sets it separately.
        fragmentManager = getSupportFragmentManager();

        TextView addWord = findViewById(R.id.add_word_tv);
        ImageView helpBtn = findViewById(R.id.appr_help_img);
        improveButton = findViewById(R.id.improve_btn);
        statusText = findViewById(R.id.status_tv);

        progressText = findViewById(R.id.proress_tv);

        thumbsUpText = findViewById(R.id.thumbsup_tv);
        thumbsDownText = findViewById(R.id.thumbdown_tv);
        approvesCounterText = findViewById(R.id.approves_counter_tv);
        languageText = findViewById(R.id.language_tv);
        progressBar = findViewById(R.id.progress_bar);

        likeLayout = findViewById(R.id.like_layout);
        noCardsLayout = findViewById(R.id.no_cards_layout);
        thumbsUpLayout = findViewById(R.id.thumbs_up_layout);
        thumbsDownLayout = findViewById(R.id.thumbs_down_layout);
        thumbsUpLayout.setOnClickListener(this);
        thumbsDownLayout.setOnClickListener(this);
        addWord.setOnClickListener(this);
        languageText.setOnClickListener(this);
        helpBtn.setOnClickListener(this);
        improveButton.setOnClickListener(this);
        findViewById(R.id.back_button).setOnClickListener(this);

        // The hash is taken once per screen from a cached value and reused for every download.
        userHash = SanitizeUtil.hashKey(AppController.getInstance().getCache().getValue(2));

    }

    private String currentLanguageKey() {
        // Needs the language list loaded and languageIndex in range; every request that carries
        // the language key goes through here.
        return languageList.get(languageIndex).getWeb();
    }

    private Card currentCard() {
        // No bounds check; callers test hasCard() or the list size first.
        return cardList.get(cardIndex);
    }

    private void enableVoting() {
        votingEnabled = true;
        thumbsUpLayout.setEnabled(true);
        thumbsDownLayout.setEnabled(true);
    }

    private String getApprovedIds() {
        return AppController.getInstance().getCache().getApproveArray(currentLanguageKey());
    }

    private void loadCards() {
        // Marked pending before the request so onStop can cancel it and onRestart resend it; the
        // spinner stays on until showCard or showNoCards turns it off.
        cardsPending = true;
        progressBar.setIndeterminate(true);
        WebApi.downloadForApprove(currentLanguageKey(), getApprovedIds(), this.cardsCallback, this.userHash);
    }

    private void sendVote() {
        // Clears the vote count while the request runs; onVoteResult puts it back on failure.
        progressText.setText("");
        // With no current card nothing is sent and votingEnabled stays false.
        if (cardList != null && cardList.size() > cardIndex) {
            votingCardId = currentCard().getId();
            votePending = true;
            progressBar.setIndeterminate(true);
            WebApi.voteCard(voteCallback, voteValue, votingCardId, currentLanguageKey());
        }
    }

    private void openAddWord() {
        Intent i = new Intent(CardApproveActivity.this, WordSendActivity.class);
        i.putExtra("langIndex", languageIndex);
        startActivity(i);
        // Unlike openImprove, this screen finishes, so returning lands on the previous screen.
        finish();
        overridePendingTransition(0, 0);
    }

    private void onVoteClicked() {
        // The token check runs before votingEnabled is read, so an out-of-votes tap always offers
        // the ad and leaves voting enabled.
        if (!Tokens.getInstance().canVote()) {
            adManager.showAdPrompt();
            return;
        }
        if (votingEnabled) {
            votingEnabled = false;
            sendVote();
            // Only the tapped button is disabled; voteValue 1 is the up button, 0 the down button.
            if (voteValue > 0) {
                thumbsUpLayout.setEnabled(false);
            } else {
                thumbsDownLayout.setEnabled(false);
            }
        }
    }


    private void showCardFragment() {
        // If the fragment is already attached, the card is shown at once; otherwise the showing
        // waits in runOnCommit so the fragment is added before showWord is called on it.
        if (fragmentManager.findFragmentByTag("caf") != null) {
            loadCurrentCard();
            cardFragment.showWord(currentCard(), null);
        } else {
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.container, cardFragment, "caf");
            fragmentTransaction.runOnCommit(new Runnable() {
                @Override
                public void run() {
                    loadCurrentCard();
                    cardFragment.showWord(currentCard(), null);
                }
            });
            fragmentTransaction.commit();
        }
    }

    public void showCard() {
        // The last step of a card's arrival: stops the spinner, refreshes the counts and
        // re-enables voting.
        progressBar.setIndeterminate(false);
        updateProgress();
        likeLayout.setVisibility(View.VISIBLE);
        enableVoting();
    }

    public void updateProgress() {
        // The label shows the total votes; for 3 up and 1 down it reads the votes string followed
        // by 4.
        progressText.setText(String.format(Locale.CANADA, "%s: %d", getResources().getString(R.string.votes), votesUp + votesDown));
        // Hidden first; only the mixed branch below can show it again.
        improveButton.setVisibility(View.INVISIBLE);
        if (votesUp + votesDown == 0) {
            progressBar.setProgress(0);
            progressBar.setSecondaryProgress(100);
            thumbsUpText.setText("0%");
            thumbsDownText.setText("0%");
        } else if (votesDown == 0) {
            progressBar.setSecondaryProgress(0);
            progressBar.setProgress(100);
            thumbsUpText.setText(getResources().getString(R.string.ekato));
            thumbsDownText.setText("0%");
        } else {
            int percent;
            // Integer division truncates: 3 up, 1 down gives 75, so labels 75% and 25%; 2 up, 1
            // down gives 66, so 66% and 34%.
            percent = votesUp * 100 / (votesUp + votesDown);
            progressBar.setSecondaryProgress(0);
            progressBar.setProgress(percent);
            thumbsUpText.setText(String.format(Locale.CANADA, "%d%%", percent));
            thumbsDownText.setText(String.format(Locale.CANADA, "%d%%", 100 - percent));
            // the improve option is offered only for cards with an undecided vote ratio
            if (percent > 39 && percent < 51) {
                improveButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Success leaves voting disabled until the next card finishes entering; failure keeps the same
     * card and lets the user vote again.
     */
    public void onVoteResult(boolean success) {
        votePending = false;
        if (success) {
            votedCardIds.add(votingCardId);

            // A token is spent only after the server confirms, so a failed vote costs nothing.
            Tokens.getInstance().decrement();
            approvesCounterText.setText(String.format(Locale.CANADA, "%d", Tokens.getInstance().getDisplayCount()));
            // Branches on voteValue, the vote that was sent: 1 means approve, anything else means
            // decline.
            if (voteValue == 1) {
                showApproved();
            } else {
                showDeclined();
            }
        } else {
            // Restores the count text that sendVote cleared, using the copies from
            // loadCurrentCard.
            progressText.setText(String.format(Locale.CANADA, "%s: %d", getResources().getString(R.string.votes), votesUp + votesDown));
            progressBar.setIndeterminate(false);
            enableVoting();
        }
    }

    public void refreshApprovesCounter() {
        // Runs only after a granted reward; the counter then flashes for 500 ms, repeated 4 times.
        Tokens.getInstance().reward();
        approvesCounterText.setText(String.format(Locale.CANADA, "%d", Tokens.getInstance().getDisplayCount()));
        YoYo.with(Techniques.Flash).duration(500).repeat(4).playOn(approvesCounterText);
    }

    /**
     * helpers
     **/

    private void animateStatus() {
        // The stamp bounces for 500 ms and its end calls advanceCard, so every successful vote
        // moves to the next card after the stamp plays.
        statusText.setVisibility(View.VISIBLE);
        YoYo.with(Techniques.BounceIn).duration(500).repeat(0).onEnd(new YoYo.AnimatorCallback() {
            @Override
            public void call(Animator animator) {
                advanceCard();
            }
        }).playOn(statusText);
        // Set right after starting the bounce, so the stamp stays tilted for the whole animation.
        statusText.setRotation(-20);
    }


    /**
     * overrides
     **/

    @Override
    public void onBackPressed() {
        // Shares its debounce timer with onClick, so a back press right after another tap is
        // dropped.
        if (AppController.getInstance().isClickDebounced()) {
            return;
        }
        AppController.getInstance().resetClickTimer();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // A tap that falls within the debounce window is dropped without any effect.
        if (AppController.getInstance().isClickDebounced()) {
            return;
        }
        AppController.getInstance().resetClickTimer();
        int id = v.getId();
        // voteValue keeps the sent vote while it is pending.
        if (id == R.id.thumbs_up_layout) {
            if (votingEnabled) voteValue = 1;
            // Called even when voting is disabled, so the token check and ad prompt can still run.
            onVoteClicked();
        } else if (id == R.id.thumbs_down_layout) {
            if (votingEnabled) voteValue = 0;
            onVoteClicked();
        } else if (id == R.id.add_word_tv) {
            openAddWord();
        } else if (id == R.id.language_tv) {
            showLanguageDialog();
        } else if (id == R.id.appr_help_img) {
            openHelp();
        } else if (id == R.id.improve_btn) {
            openImprove();
        } else if (id == R.id.back_button) {
            // Closes with the same slide-out pair that onPause applies when finishing.
            finish();
            overridePendingTransition(R.anim.slidein_left, R.anim.slidout_right);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance never rebuilds this screen: it removes any restored card fragment,
        // restores the token counter, saves it as the "tctr" pref, opens MainActivity2 and
        // finishes.
        if (savedInstanceState != null) {
            fragmentManager = getSupportFragmentManager();
            removeCardFragment();
            Tokens.getInstance().setCounter(savedInstanceState.getInt("ctr"));
            AppController.getInstance().setPref("tctr", String.valueOf(Tokens.getInstance().getCounter()));
            startActivity(new Intent(this, MainActivity2.class));
            finish();
        } else {
            // A fresh start: bindViews must come before setupCallbacks and initState, and the
            // language download goes last, once its listener exists.
            setContentView(R.layout.hfhff);
            adManager = new AdManager(this);
            bindViews();
            setupCallbacks();
            initState();
            WebApi.downloadLanguages(languagesCallback);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Flushes pending ids on every pause, then starts an empty list so the same ids are not
        // stored twice.
        if (votedCardIds.size() > 0) {
            sendVotes();
            votedCardIds = new ArrayList<>();
        }
        SoundPlayer.getInstance().stop();
        // Applies the exit transition only when leaving for good, not when merely covered by
        // another screen.
        if (isFinishing()) {
            overridePendingTransition(R.anim.slidein_left, R.anim.slidout_right);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on each resume, since Tokens may have changed while this screen was paused.
        approvesCounterText.setText(String.format(Locale.CANADA, "%d", Tokens.getInstance().getDisplayCount()));
        resumed = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the token counter is saved; the restore branch of onCreate reads it under the same
        // key.
        outState.putInt("ctr", Tokens.getInstance().getCounter());
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // Sends again the card download or vote that onStop cancelled.
        if (cardsPending)
            loadCards();
        if (votePending)
            sendVote();
    }

    @Override
    protected void onStop() {
        // Cancels in-flight download and vote requests by tag, so their listeners do not fire
        // while the screen is stopped. onRestart sends them again.
        AppController.getInstance().cancelRequests("download_for_approve_request");
        AppController.getInstance().cancelRequests("vote_for_approve_request");
        super.onStop();
        // Cleared after super.onStop, so it stays true until the stop has run.
        resumed = false;
    }


}
