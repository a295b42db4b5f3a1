/*
 * Shows and edits the game settings: the card language, which of the three difficulties are on and
 * a count from 1 to 9 for each, the points and only-new switches, and a check for card updates.
 * All values are read from and written to the GameState settings singleton, and most changes end
 * by asking a MainActivity host to redraw its percentage bars. onCreateView binds the views, fills
 * them from the settings and only then attaches listeners, so filling them fires no listener. A
 * language change goes from the picker dialog either straight to applyLanguage when its words are
 * cached, or through WebApi.downloadCards and downloadCallback. A card check goes through
 * WebApi.checkWordUpdates and wordsCallback to a CardUpdateDialog, whose choice downloads through
 * the same downloadCallback.
 */
package fou.by.com.taboom.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import app.support.ResultsListener;
import app.support.StateListener;
import fou.by.com.taboom.AppController;
import fou.by.com.taboom.CardUpdateDialog;
import fou.by.com.taboom.LanguagePickerDialog;
import fou.by.com.taboom.MainActivity;
import fou.by.com.taboom.R;
import fou.by.com.taboom.WebApi;
import fou.by.com.taboom.game.GameState;
import fou.by.com.taboom.game.Language;

import java.util.ArrayList;

public class GameSettingsFragment extends Fragment {
    private TextView languageText, checkCardsText;
    private ArrayList<Language> languages;
    /**
     * Runs in step with languages: entry i is true when the cache holds at least one word for
     * languages.get(i).
     */
    private ArrayList<Boolean> languageDownloaded;
    /**
     * True while a download started from the language picker is running, false for one started
     * from the card update dialog; downloadCallback uses it to choose between applying or
     * restoring the language and notifying the dialog.
     */
    private boolean pendingDownload = false;
    /**
     * Both are indexes into languages: pendingLanguage is the row chosen in the picker,
     * currentLanguage the row in use when the picker opened or after the last applyLanguage.
     */
    private int pendingLanguage, currentLanguage = 0;
    private ProgressBar languageProgress;
    private Switch onlyNewSwitch;
    private StateListener downloadCallback;
    private ResultsListener wordsCallback;
    private CardUpdateDialog wordsDialog;
    private ProgressDialog progressDialog;

    // Difficulty options
    private RelativeLayout[] diffLayouts;
    /**
     * Drawable ids for a selected difficulty, in the same index order as diffLayouts (0 easy, 1
     * normal, 2 hard).
     */
    private int[] diffBackgrounds;
    private RelativeLayout[] pointsLayouts;
    private Switch pointsSwitch;
    private TextView[] countTexts;
    private Button[] minusButtons;
    private Button[] plusButtons;
    private ImageView[] checkImages;

    /**
     * Rebuilds both lists together from the cache so their indexes stay aligned; a language counts
     * as downloaded when its word count is above zero.
     */
    private void loadLanguages() {
        languageDownloaded = new ArrayList<>();
        languages = AppController.getInstance().getCache().getLanguages();

        for (Language language : languages) {
            boolean hasWords = AppController.getInstance()
                    .getCache().getWordCount(language.getWeb()) > 0;
            languageDownloaded.add(hasWords);
        }
    }

    /**
     * Expects GameState to hold the new language already, as the picker's action listener sets it
     * first; this commits the index, stores the web value under the "lang" preference, reloads the
     * counts and redraws the bars.
     */
    private void applyLanguage() {
        currentLanguage = pendingLanguage;
        languageText.setText(GameState.getInstance().getLanguageValue(false));
        AppController.getInstance()
                .setPref("lang", GameState.getInstance().getLanguageValue(true));
        GameState.getInstance().loadCounts();
        refreshActivity();
    }

    private void refreshActivity() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).updatePercentage();
        }
    }

    private void updateAllDifficulties() {
        // Loops over the filter's length, which is assumed to match the three view arrays built in
        // bindViews.
        for (int i = 0; i < GameState.getInstance().getSettings().getDiffFilter().length; i++) {
            updateDifficulty(i);
        }
    }

    private void loadWords() {
        WebApi.checkWordUpdates(wordsCallback);
    }

    /**
     * Plus is enabled only below 9 and minus only above 1; for example a count of 9 leaves plus
     * off and minus on.
     */
    private void updateButtonStates() {
        for (int i = 0; i < minusButtons.length; i++) {
            plusButtons[i].setEnabled(GameState.getInstance().getSettings().getDifficulties()[i] < 9);
            minusButtons[i].setEnabled(GameState.getInstance().getSettings().getDifficulties()[i] > 1);
        }
    }

    /**
     * Runs after a decrement and takes the increment button first; going from 2 to 1 disables
     * minus, and any count below 9 turns plus back on.
     */
    private void adjustDecrement(int currentCount, Button incBtn, Button decBtn) {
        if (currentCount == 1) {
            decBtn.setEnabled(false);
        }

        if (currentCount < 9) {
            incBtn.setEnabled(true);
        }
    }

    // Function to show or hide the difficulty's bar in the activity
    private void setDifficultyVisible(int i, boolean visible) {
        // Does nothing when getPercentageBars returns null. Index i must match the order of the bars
        // it returns.
        final TextView[] bars = getPercentageBars();
        if (bars == null)
            return;

        bars[i].setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs after an increment; going from 8 to 9 disables plus, and any count above 1 turns minus
     * back on.
     */
    private void adjustIncrement(int count, Button addButton, Button removeButton) {
        if (count == 9) {
            addButton.setEnabled(false);
        }

        if (count > 1) {
            removeButton.setEnabled(true);
        }
    }

    // Function to change a difficulty to it's opposite state
    private void toggleDifficulty(int i) {
        // Flips the flag in place in the settings array, then redraws that difficulty and the
        // host's bars, whose visibility follows the flag.
        GameState.getInstance().getSettings().getDiffFilter()[i] = !GameState.getInstance()
                .getSettings().getDiffFilter()[i];
        updateDifficulty(i);
        refreshActivity();
    }

    // Function to remove selection backgrounds for each difficulty
    private void clearSelectedBackgrounds() {
        // Resets every points layout, selected or not, to the plain background.
        for (RelativeLayout pointsLayout : pointsLayouts) {
            pointsLayout.setBackground(getResources().getDrawable(R.drawable.diff_temp_layout_bg,
                    null));
        }
    }

    // Function to highlight the points layout of each selected difficulty
    private void highlightSelected() {
        // Only selected difficulties are changed; unselected layouts keep whatever background they
        // already have.
        for (int i = 0; i < pointsLayouts.length; i++) {
            if (GameState.getInstance().getSettings().getDiffFilter()[i]) {
                pointsLayouts[i].setBackground(getResources().getDrawable(R.drawable.diff_medium_selected_bg,
                        null));
            }
        }
    }

    /**
     * Returns null unless getActivity() is a MainActivity.
     */
    private TextView[] getPercentageBars() {
        if (getActivity() instanceof MainActivity) {
            return ((MainActivity) getActivity()).getPercBars();
        }

        return null;
    }

    // Function to handle current numeric value of each difficulty, up or down.
    // Mode can only be set to a value between 1 and 9
    private void changeCount(int change, int i) {
        AppController.getInstance().resetClickTimer();
        // The count is read from the text view, not from settings; no clamp is applied here, so
        // the 1 to 9 range rests on the buttons being disabled at the ends. Example: text "5" and
        // plus gives 6, written to both the text and difficulties[i].
        int currentCount = Integer.parseInt(countTexts[i].getText().toString());

        if (change > 0) {
            currentCount += 1;
            adjustIncrement(currentCount, plusButtons[i], minusButtons[i]);
        } else {
            currentCount -= 1;
            adjustDecrement(currentCount, plusButtons[i], minusButtons[i]);
        }

        countTexts[i].setText(String.valueOf(currentCount));
        GameState.getInstance().getSettings().getDifficulties()[i] = currentCount;
    }

    // Getting layout views one by one with boilerplate code
    private void bindViews(View fragmentView){
        // Every array filled here uses the same index order, 0 easy, 1 normal, 2 hard, which the
        // settings arrays and the host's bars must share.
        languageText = fragmentView.findViewById(R.id.language_tv);
        checkCardsText = fragmentView.findViewById(R.id.check_cards_tv);
        languageProgress = fragmentView.findViewById(R.id.lang_progressbar);
        onlyNewSwitch = fragmentView.findViewById(R.id.onlynew_switch);

        countTexts = new TextView[3];
        countTexts[0] = fragmentView.findViewById(R.id.eykoles_textview_show);
        countTexts[1] = fragmentView.findViewById(R.id.metries_textview_show);
        countTexts[2] = fragmentView.findViewById(R.id.dyskoles_textview_show);

        diffLayouts = new RelativeLayout[3];
        diffLayouts[0] = fragmentView.findViewById(R.id.easy_layout);
        diffLayouts[1] = fragmentView.findViewById(R.id.normal_layout);
        diffLayouts[2] = fragmentView.findViewById(R.id.hard_layout);
        checkImages = new ImageView[3];
        checkImages[0] = fragmentView.findViewById(R.id.img_easy_check);
        checkImages[1] = fragmentView.findViewById(R.id.img_normal_check);
        checkImages[2] = fragmentView.findViewById(R.id.img_hard_check);

        pointsLayouts = new RelativeLayout[3];
        pointsLayouts[0] = fragmentView.findViewById(R.id.easy_points_layout);
        pointsLayouts[1] = fragmentView.findViewById(R.id.normal_points_layout);
        pointsLayouts[2] = fragmentView.findViewById(R.id.hard_points_layout);
        diffBackgrounds = new int[3];
        diffBackgrounds[0] = R.drawable.diff_easy_bg;
        diffBackgrounds[1] = R.drawable.diff_medium_bg;
        diffBackgrounds[2] = R.drawable.diff_hard_bg;
        pointsSwitch = fragmentView.findViewById(R.id.points_switch);

        minusButtons = new Button[3];
        plusButtons = new Button[3];
        minusButtons[0] = fragmentView.findViewById(R.id.eykoles_minus_btn);
        plusButtons[0] = fragmentView.findViewById(R.id.eykoles_plus_button);
        minusButtons[1] = fragmentView.findViewById(R.id.metries_minus_btn);
        plusButtons[1] = fragmentView.findViewById(R.id.metries_plus_button);
        minusButtons[2] = fragmentView.findViewById(R.id.dyskoles_minus_btn);
        plusButtons[2] = fragmentView.findViewById(R.id.dyskoles_plus_button);
    }
    
    private void setListeners() {
        // Stores the flag, then clears all highlights or highlights the selected difficulties.
        pointsSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        GameState.getInstance().getSettings().setPointsEnabled(isChecked);

                        if (!isChecked) {
                            clearSelectedBackgrounds();
                        } else {
                            highlightSelected();
                        }
                    }
                });

        // Stores the flag and redraws the host's bars, which depend on it.
        onlyNewSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        GameState.getInstance().getSettings().setOnlyNew(isChecked);
                        refreshActivity();
                    }
                });

        for (int i = 0; i < minusButtons.length; i++) {
            // A final copy of the loop index, so each listener keeps its own difficulty.
            final int index = i;

            minusButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppController.getInstance().resetClickTimer();
                    changeCount(-1, index);
                }
            });

            plusButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppController.getInstance().resetClickTimer();
                    changeCount(1, index);
                }
            });

            diffLayouts[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppController.getInstance().resetClickTimer();

                    // A difficulty is toggled only when at least one of the other two is on, so
                    // the last selected one can never be switched off. Example: with only easy on,
                    // tapping easy shakes it instead.
                    if ((index == 0 && (GameState.getInstance().getSettings().getDiffFilter()[1]
                            || GameState.getInstance().getSettings().getDiffFilter()[2]))
                            || (index == 1 && (GameState.getInstance().getSettings().getDiffFilter()[0]
                            || GameState.getInstance().getSettings().getDiffFilter()[2]))
                            || (index == 2 && (GameState.getInstance().getSettings().getDiffFilter()[1]
                            || GameState.getInstance().getSettings().getDiffFilter()[0]))) {
                        // If another difficulty is selected, toggle this one and update UI
                        toggleDifficulty(index);
                    } else {
                        // A 100 ms shake on both layouts tells the user this difficulty cannot be
                        // switched off.
                        YoYo.with(Techniques.Shake).duration(100).playOn(pointsLayouts[index]);
                        YoYo.with(Techniques.Shake).duration(100).playOn(diffLayouts[index]);
                    }
                }
            });
        }

        languageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that come too soon after the last click are dropped before the timer is
                // reset.
                if (AppController.getInstance().isClickDebounced())
                    return;

                AppController.getInstance().resetClickTimer();
                showLanguageDialog();
            }
        });

        checkCardsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppController.getInstance().isClickDebounced())
                    return;

                AppController.getInstance().resetClickTimer();
                loadWords();
            }
        });

        // onDone puts up the modal progress dialog; onStatus closes it and acts on the result.
        downloadCallback = new StateListener() {
            @Override
            public void onDone() {
                showProgress(getString(R.string.download_words));
            }

            @Override
            public void onStatus(boolean success) {
                hideProgressDialog();
                // On failure of a picker download the game language goes back to
                // languages.get(currentLanguage), the language in use before the picker changed it.
                // A card update dialog download left the language as it was.
                if (!success) {
                    if (pendingDownload)
                        GameState.getInstance().setLanguage(languages.get(currentLanguage));
                    Toast.makeText(getContext(), getResources().getString(R.string.connection_or_update),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Reloads the lists so the new words show as downloaded, then applies the
                    // picker's language or passes the current table to an open card update dialog.
                    loadLanguages();

                    if (pendingDownload) {
                        applyLanguage();
                    } else if (wordsDialog != null && wordsDialog.isShowing()) {
                        wordsDialog.onLangDownloaded(GameState.getInstance().getTable());
                    }
                }
            }
        };

        // onReset shows the inline spinner in place of the check text; onResults hides it and
        // shows a toast on failure or when no language has new words.
        wordsCallback = new ResultsListener() {
            @Override
            public void onReset() {
                showLoading();
            }

            @Override
            public void onResults(boolean success, ArrayList<String> wordsFound,
                                  ArrayList<Language> languages) {
                hideLoading();
                if (!success)
                    Toast.makeText(getContext(), getResources().getString(R.string.connection_error),
                            Toast.LENGTH_SHORT).show();
                else if (languages.size() == 0)
                    Toast.makeText(getContext(), getResources().getString(R.string.no_words_found),
                            Toast.LENGTH_SHORT).show();
                else {
                    // Refreshes the field lists from the cache; the dialog below gets the
                    // callback's own languages parameter, which shadows the field.
                    loadLanguages();
                    showWordsDialog(languages, wordsFound);
                }
            }
        };
    }

    // Function to deal with card updates
    private void showWordsDialog(ArrayList<Language> languages, ArrayList<String> wordsFound) {
        // A choice in the dialog overrides the game table, marks the download as not from the
        // picker so a failure leaves the language alone, and downloads that table.
        wordsDialog = new CardUpdateDialog(requireContext(), languages, wordsFound);
        wordsDialog.setListener(new CardUpdateDialog.LangSelectListener() {
            public void onLangSelected(String table) {
                GameState.getInstance().setTableOverride(table);
                pendingDownload = false;
                WebApi.downloadCards(table, downloadCallback);
            }
        });

        wordsDialog.show();
    }

    // Function to update a single game mode's UI visuals
    private void updateDifficulty(int i) {
        // Selected: coloured background, bar and check shown. Unselected: grey background, bar
        // hidden, check invisible. Points backgrounds change only while the points switch is on.
        if (GameState.getInstance().getSettings().getDiffFilter()[i]) {
            diffLayouts[i].setBackground(getResources().getDrawable(diffBackgrounds[i],
                    null));
            setDifficultyVisible(i, true);
            checkImages[i].setVisibility(View.VISIBLE);

            if (pointsSwitch.isChecked()) {
                pointsLayouts[i].setBackground(getResources().getDrawable(R.drawable.diff_medium_selected_bg,
                        null));
            }
        } else {
            setDifficultyVisible(i, false);
            diffLayouts[i].setBackground(getResources().getDrawable(R.drawable.diff_medium_selected_bg,
                    null));
            checkImages[i].setVisibility(View.INVISIBLE);

            if (pointsSwitch.isChecked()) {
                pointsLayouts[i].setBackground(getResources().getDrawable(R.drawable.diff_temp_layout_bg,
                        null));
            }
        }
    }

    // Function to load mode counters' current values
    private void updateCounts() {
        // Writes each stored count into its text view, which changeCount later reads back.
        for (int i = 0; i < countTexts.length; i++) {
            countTexts[i].setText(String.valueOf(
                    GameState.getInstance().getSettings().getDifficulties()[i]));
        }
    }

    private void refreshUi() {
        languageText.setText(GameState.getInstance().getLanguageValue(false));
        updateAllDifficulties();
        // refreshUi runs before setListeners in onCreateView, so these setChecked calls do not
        // trigger the listeners. That is why the highlights are cleared by hand below.
        onlyNewSwitch.setChecked(GameState.getInstance().getSettings().isOnlyNew());
        pointsSwitch.setChecked(GameState.getInstance().getSettings().isPointsEnabled());
        if (!GameState.getInstance().getSettings().isPointsEnabled()) {
            clearSelectedBackgrounds();
        }

        // Button states are taken from the settings, so they agree with the counts written just
        // before.
        updateCounts();
        updateButtonStates();
    }

    public void showLoading() {
        checkCardsText.setVisibility(View.INVISIBLE);
        languageProgress.setVisibility(View.VISIBLE);
    }

    public void showProgress(String message) {
        // One dialog is created and reused; it cannot be cancelled, so it stays up until onStatus
        // dismisses it.
        if (progressDialog == null)
            progressDialog = new ProgressDialog(getContext());

        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public void hideLoading() {
        checkCardsText.setVisibility(View.VISIBLE);
        languageProgress.setVisibility(View.INVISIBLE);
    }

    public void hideProgressDialog() {
        // Redraws the host's bars even when no dialog was ever shown.
        refreshActivity();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View fragmentView = inflater.inflate(R.layout.hfhjnm, container, false);
        // Order matters: views must exist before refreshUi, and listeners come last so filling the
        // views fires none of them.
        bindViews(fragmentView);
        refreshUi();
        setListeners();

        return fragmentView;
    }

    public void showLanguageDialog() {
        // The language lists are loaded on the first opening of the picker.
        if (languages == null) {
            loadLanguages();
        }

        // Select the current language
        currentLanguage = Language.indexOfWeb(languages, GameState.getInstance()
                .getLanguageValue(true));
        final LanguagePickerDialog dialog = new LanguagePickerDialog(requireContext(),
                languages, currentLanguage);
        // Starting pending at the current row means confirming without a new choice does nothing.
        pendingLanguage = currentLanguage;
        dialog.show();
        dialog.setTitle(R.string.card_language);

        dialog.setSelectionListener(new LanguagePickerDialog.ItemSelectListener() {
            public void onItemSelected(int which) {
                pendingLanguage = which;
                // The action reads "select" for a cached language and "download" otherwise.
                dialog.setActionText(languageDownloaded.get(which)
                        ? R.string.select : R.string.download);
            }
        });

        dialog.setActionListener(new LanguagePickerDialog.ActionClickListener() {
            public void onActionClick(View view) {
                dialog.dismiss();
                // An unchanged choice only closes the dialog.
                if (pendingLanguage == currentLanguage)
                    return;

                // The language is set before any download so downloadCards receives its web value;
                // a failed download sets languages.get(currentLanguage) back.
                GameState.getInstance().setLanguage(languages.get(pendingLanguage));
                if (languageDownloaded.get(pendingLanguage)) {
                    applyLanguage();
                } else {
                    // Language needs downloading
                    pendingDownload = true;
                    WebApi.downloadCards(GameState.getInstance().
                            getLanguageValue(true), downloadCallback);
                }
            }
        });
    }
}
