/*
 * Lets the user compose a word card and upload it: a main word, five clue words, a difficulty from
 * 1 to 3, a nickname and a language. onCreate binds the views, wires the callbacks, then downloads
 * the language list; when it arrives, initLanguage picks the language from the intent extras or
 * GameState and may restore a card to be improved. Each text field is edited in TextInputActivity,
 * started with request code 15000 plus the field's slot, and onActivityResult writes the returned
 * text back into that slot. Uploading spends one token on success, and each loaded ad grants one
 * token.
 */
package fou.by.com.taboom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdView;

import fou.by.com.taboom.game.Card;
import fou.by.com.taboom.game.GameState;
import fou.by.com.taboom.game.Language;
import fou.by.com.taboom.game.SoundPlayer;
import fou.by.com.taboom.game.Tokens;

import app.support.BatchListener;
import app.support.FlagListener;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/**
 * A single onClick dispatches by view id for every view wired in bindListeners.
 */
public class WordSendActivity extends Activity implements View.OnClickListener {
    @SuppressWarnings("FieldCanBeLocal")
    private RelativeLayout sendLayout;
    /**
     * Slot 0 is the main word and slots 1 to 5 are the clues; this order matches buildCard and the
     * request codes 15000 to 15005.
     */
    private EditText[] wordFields;
    private TextView availableText;
    private TextView easyText, normalText, hardText;
    private EditText nicknameField;
    private TextView languageText;
    private ImageView helpButton, sendButton, backButton;
    private ProgressBar progressBar;
    /**
     * difficulty is 1 easy, 2 normal or 3 hard and starts at 1; languageIndex indexes languages,
     * which is only filled once the download callback has run.
     */
    private int difficulty = 1, languageIndex;

    private ArrayList<Language> languages;
    private String nickname;

    /**
     * Both callbacks are assigned in bindListeners and must exist before loadLanguages or sendWord
     * hand them to WebApi.
     */
    private FlagListener sendCallback;
    private BatchListener loadCallback;

    private AdManager adHelper;
    private int[] diffBackgrounds, wordBackgrounds;
    /**
     * True while an upload is in flight; sendWord ignores taps while it is set and onSendResult
     * clears it.
     */
    private boolean sending = false;
    /**
     * Holds the choice made in the language dialog until its action button confirms it.
     */
    private int pendingLanguage;
    /**
     * Created in loadLanguages and reused for every field; openHintEditor overwrites its extras on
     * each call.
     */
    private Intent hintIntent;

    /**
     * Every value is trimmed, and clue i comes from wordFields[i + 1], so the clues are shifted by
     * one slot. nickname is set by validateInput, so that must run first.
     */
    private Card buildCard() {
        Card card = new Card();
        card.setMain(wordFields[0].getText().toString().trim());
        card.setDiff(difficulty);
        String[] clues = new String[5];
        for (int i = 0; i < 5; i++) {
            clues[i] = wordFields[i + 1].getText().toString().trim();
        }
        card.setWords(clues);
        card.setCreator(nickname);
        return card;
    }

    private void showLanguageDialog() {
        // Resetting to the current index means confirming without picking anything changes
        // nothing.
        pendingLanguage = languageIndex;
        LanguagePickerDialog dialog = new LanguagePickerDialog(WordSendActivity.this, languages, languageIndex);
        dialog.show();
        dialog.setTitle(R.string.card_language);
        dialog.setSelectionListener(new LanguagePickerDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(int item) {
                pendingLanguage = item;
            }
        });
        dialog.setActionListener(new LanguagePickerDialog.ActionClickListener() {
            @Override
            public void onActionClick(View view) {
                dialog.dismiss();
                // Fields are cleared only when the language really changes, because the typed
                // words belong to the previous language.
                if (pendingLanguage != languageIndex) {
                    languageIndex = pendingLanguage;
                    languageText.setText(languages.get(languageIndex).getName());
                    clearFields();
                }
            }
        });
    }

    private void sendWord() {
        // Checks run in order: upload in flight, no tokens, then empty fields. With no tokens the
        // user gets an ad prompt and nothing is validated.
        if (sending) return;
        if (!Tokens.getInstance().hasTokens()) {
            adHelper.showAdPrompt();
            return;
        }
        if (validateInput()) {
            Card card = buildCard();
            // The progress bar replaces the send button until onSendResult swaps them back.
            sendButton.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            isRunning = true;
            WebApi.uploadCard(card, languages.get(languageIndex).getWeb(), sendCallback);
            sending = true;
        }
    }

    private void bindListeners() {
        // The ad result, the language download and the upload result are each routed to a private
        // method on this activity.
        adHelper.setResultCallback(this::onAdReady);
        loadCallback = this::onLanguagesLoaded;
        sendCallback = this::onSendResult;
        for (EditText wf : wordFields) {
            wf.setOnClickListener(this);
            wf.setOnLongClickListener(blockLongClick);
        }
        nicknameField.setOnClickListener(this);
        sendLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        easyText.setOnClickListener(this);
        normalText.setOnClickListener(this);
        hardText.setOnClickListener(this);
        languageText.setOnClickListener(this);
        nicknameField.setOnLongClickListener(blockLongClick);
    }

    /**
     * Returning true consumes the long press, so the fields offer no selection or paste menu; text
     * is entered only through the click-driven editor.
     */
    private final View.OnLongClickListener blockLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return true;
        }
    };

    /**
     * index (0 to 2) picks from diffBackgrounds and wordBackgrounds, so it must be difficulty - 1.
     */
    private void highlightDifficulty(TextView selected, int index) {
        // Easy and hard lose their backgrounds, then the chosen label and the main word field get
        // the background at index. For example, difficulty 3 gives index 2, which selects
        // diff_hard_bg and word_main_hard_bg.
        easyText.setBackground(null);
        normalText.setBackground(getResources().getDrawable(R.drawable.diff_medium_selected_bg));
        hardText.setBackground(null);
        selected.setBackground(getResources().getDrawable(diffBackgrounds[index]));
        wordFields[0].setBackground(getResources().getDrawable(wordBackgrounds[index]));
    }

    private void restoreCard() {
        // Loads the card being improved from GameState; with no current card nothing is restored.
        // getWords must hold at least five entries.
        Card card = GameState.getInstance().getCurrentCard();
        if (card == null) return;
        wordFields[0].setText(card.getMain());
        wordFields[1].setText(card.getWords()[0]);
        wordFields[2].setText(card.getWords()[1]);
        wordFields[3].setText(card.getWords()[2]);
        wordFields[4].setText(card.getWords()[3]);
        wordFields[5].setText(card.getWords()[4]);
        difficulty = card.getDiff();
        // A difficulty outside 1 to 3 is still stored, but no label is highlighted.
        switch (difficulty) {
            case 1:
                highlightDifficulty(easyText, 0);
                break;
            case 2:
                highlightDifficulty(normalText, 1);
                break;
            case 3:
                highlightDifficulty(hardText, 2);
                break;
        }
    }

    private void initLanguage() {
        // With no extras, the language comes from GameState's web value, looked up in the list by
        // Language.indexOfWeb.
        if (getIntent().getExtras() == null)
            languageIndex = Language.indexOfWeb(languages, GameState.getInstance().getLanguageValue(true));
        else {
            if (getIntent().hasExtra("langIndex"))
                languageIndex = getIntent().getExtras().getInt("langIndex");
            // "improve" is checked after "langIndex", so when both are present its index wins and
            // the stored card is restored as well.
            if (getIntent().hasExtra("improve")) {
                languageIndex = getIntent().getExtras().getInt("improve");
                restoreCard();
            }
        }
    }

    private void loadLanguages() {
        hintIntent = new Intent(this, TextInputActivity.class);
        // The language label and send button stay hidden until showLanguageLabel runs after the
        // download.
        languageText.setVisibility(View.INVISIBLE);
        sendButton.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        WebApi.downloadLanguages(loadCallback);
    }

    /**
     * code 0 to 5 selects a word slot and 6 selects the nickname. For example, word3 uses request
     * code 15003, which onActivityResult maps back to wordFields[3].
     */
    private void openHintEditor(int code, String placeHolder, String initialText) {
        hintIntent.putExtra("input", initialText);
        hintIntent.putExtra("hint", placeHolder);
        hintIntent.putExtra("langIndex", languageIndex);
        startActivityForResult(hintIntent, 15000 + code);
    }

    private void onSendResult(boolean success) {
        progressBar.setVisibility(View.INVISIBLE);
        sendButton.setVisibility(View.VISIBLE);
        sending = false;
        if (success) {
            // A token is spent only on success. The fields are then cleared, while the difficulty
            // and nickname are kept.
            Tokens.getInstance().useToken();
            availableText.setText(String.format(Locale.CANADA, "%d", Tokens.getInstance().getTokenCount()));
            clearFields();
            Toast.makeText(this, getResources().getString(R.string.add_success), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getResources().getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    private boolean validateInput() {
        // Stops at the first field that is empty after trimming, so whitespace-only text counts as
        // empty. It plays sound 4 and shakes that field for 150 ms; later fields are not checked.
        for (EditText wf : wordFields) {
            if (wf.getText().toString().trim().isEmpty()) {
                SoundPlayer.getInstance().play(4);
                YoYo.with(Techniques.Shake).duration(150).playOn(wf);
                return false;
            }
        }
        // A blank nickname is sent as "anonymous".
        nickname = nicknameField.getText().toString().trim().isEmpty() ? "anonymous" : nicknameField.getText().toString().trim();

        return true;
    }

    private void clearFields() {
        for (EditText ef : wordFields) ef.setText("");
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null, so the keyboard is hidden only when a manager exists.
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void bindViews() {
        wordFields = new EditText[6];
        wordFields[0] = findViewById(R.id.main_word);
        wordFields[1] = findViewById(R.id.word1);
        wordFields[2] = findViewById(R.id.word2);
        wordFields[3] = findViewById(R.id.word3);
        wordFields[4] = findViewById(R.id.word4);
        wordFields[5] = findViewById(R.id.word5);

        // Both background arrays are indexed by difficulty - 1.
        diffBackgrounds = new int[3];
        diffBackgrounds[0] = R.drawable.diff_easy_bg;
        diffBackgrounds[1] = R.drawable.diff_medium_bg;
        diffBackgrounds[2] = R.drawable.diff_hard_bg;

        wordBackgrounds = new int[3];
        wordBackgrounds[0] = R.drawable.word_main_easy_bg;
        wordBackgrounds[1] = R.drawable.word_main_normal_bg;
        wordBackgrounds[2] = R.drawable.word_main_hard_bg;

        easyText = findViewById(R.id.diff_temp_easy);
        normalText = findViewById(R.id.diff_temp_normal);
        hardText = findViewById(R.id.diff_temp_hard);
        nicknameField = findViewById(R.id.nickname);
        availableText = findViewById(R.id.available_tv);
        languageText = findViewById(R.id.language_tv);
        helpButton = findViewById(R.id.help_button);
        sendButton = findViewById(R.id.send_button);
        backButton = findViewById(R.id.back_button);
        sendLayout = findViewById(R.id.send_layout);

        progressBar = findViewById(R.id.progressbar);
        // MULTIPLY with white tints the spinner drawable.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white),
                PorterDuff.Mode.MULTIPLY);

        availableText.setText(String.format(Locale.CANADA, "%d", Tokens.getInstance().getTokenCount()));
    }

    private void onAdReady(boolean isAdLoaded) {
        // Only a successful ad load grants a token, through refreshCounter.
        if (isAdLoaded) refreshCounter();
    }

    private void onLanguagesLoaded(boolean success, ArrayList<Language> result) {
        // The counter is refreshed only on success, but the result is assigned to languages either
        // way.
        if (success)
            availableText.setText(String.format(Locale.CANADA, "%d", Tokens.getInstance().getTokenCount()));
        languages = result;
        // initLanguage needs the new list to look up the index, and showLanguageLabel reads that
        // index, so this order is required.
        initLanguage();
        showLanguageLabel();
    }

    public void showLanguageLabel() {
        languageText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        sendButton.setVisibility(View.VISIBLE);
        languageText.setText(String.format("%s", languages.get(languageIndex).getName()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The keyboard is hidden on every return, whatever the result.
        hideKeyboard(getWindow().getDecorView());
        // A cancelled result or one without extras leaves all fields unchanged.
        if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            switch (requestCode) {
                case 15000:
                    wordFields[0].setText(data.getExtras().getString("hint"));
                    break;
                case 15001:
                    wordFields[1].setText(data.getExtras().getString("hint"));
                    break;
                case 15002:
                    wordFields[2].setText(data.getExtras().getString("hint"));
                    break;
                case 15003:
                    wordFields[3].setText(data.getExtras().getString("hint"));
                    break;
                case 15004:
                    wordFields[4].setText(data.getExtras().getString("hint"));
                    break;
                case 15005:
                    wordFields[5].setText(data.getExtras().getString("hint"));
                    break;
                case 15006:
                    // The nickname is lower-cased, and requireNonNull throws if the "hint" extra
                    // is absent.
                    nicknameField.setText(Objects.requireNonNull(data.getExtras().getString("hint")).toLowerCase(Locale.CANADA));
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Difficulty taps are applied before the debounce check, so they take effect even when
        // other clicks would be debounced.
        if (id == R.id.diff_temp_easy) {
            AppController.getInstance().resetClickTimer();
            difficulty = 1;
            highlightDifficulty(easyText, 0);
        } else if (id == R.id.diff_temp_normal) {
            AppController.getInstance().resetClickTimer();
            difficulty = 2;
            highlightDifficulty(normalText, 1);
        } else if (id == R.id.diff_temp_hard) {
            AppController.getInstance().resetClickTimer();
            difficulty = 3;
            highlightDifficulty(hardText, 2);
        }
        // The remaining actions run only when isClickDebounced returns false, and each one
        // restarts the timer.
        if (AppController.getInstance().isClickDebounced())
            return;
        AppController.getInstance().resetClickTimer();

        if (id == R.id.main_word) {
            openHintEditor(0, getResources().getString(R.string.main_word), wordFields[0].getText().toString());
        } else if (id == R.id.word1) {
            openHintEditor(1, getResources().getString(R.string.word1), wordFields[1].getText().toString());
        } else if (id == R.id.word2) {
            openHintEditor(2, getResources().getString(R.string.word2), wordFields[2].getText().toString());
        } else if (id == R.id.word3) {
            openHintEditor(3, getResources().getString(R.string.word3), wordFields[3].getText().toString());
        } else if (id == R.id.word4) {
            openHintEditor(4, getResources().getString(R.string.word4), wordFields[4].getText().toString());
        } else if (id == R.id.word5) {
            openHintEditor(5, getResources().getString(R.string.word5), wordFields[5].getText().toString());
        } else if (id == R.id.nickname) {
            openHintEditor(6, getResources().getString(R.string.nickname), nicknameField.getText().toString());
        } else if (id == R.id.send_layout) {
            sendWord();
        } else if (id == R.id.back_button) {
            finish();
        } else if (id == R.id.help_button) {
            Intent intent = new Intent(this, HelpActivity.class);
            intent.putExtra("help", "send");
            startActivity(intent);
            overridePendingTransition(R.anim.slidein_up, R.anim.do_nothing);
        } else if (id == R.id.language_tv) {
            showLanguageDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a saved-state recreation the screen is not rebuilt. The token counter is restored,
        // stored under "tctr", MainActivity2 is started and this activity finishes.
        if (savedInstanceState != null) {
            Tokens.getInstance().setCounter(savedInstanceState.getInt("ctr"));
            AppController.getInstance().setPref("tctr", String.valueOf(Tokens.getInstance().getCounter()));
            startActivity(new Intent(this, MainActivity2.class));
            finish();
            return;
        }
        // Views must be bound before listeners are attached, and bindListeners must set
        // loadCallback before loadLanguages passes it on.
        setContentView(R.layout.hfhgf);
        bindViews();
        adHelper = new AdManager(this);
        bindListeners();
        loadLanguages();
        AdView adView = findViewById(R.id.adView);
        adView.loadAd(adHelper.buildAdRequest());
    }

    @Override
    protected void onDestroy() {
        // The shared sound player is released when this screen is destroyed.
        SoundPlayer.getInstance().release();
        isRunning = false;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The slide-out transition plays only when the activity is finishing, not on an ordinary
        // pause.
        if (isFinishing())
            overridePendingTransition(R.anim.slidein_left, R.anim.slidout_right);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // The token counter is saved under "ctr" and read back in onCreate.
        state.putInt("ctr", Tokens.getInstance().getCounter());
    }

    public void refreshCounter() {
        // Each call adds one token, shows the new count and flashes the label for 500 ms, repeated
        // 4 times.
        Tokens.getInstance().addToken();
        availableText.setText(String.format(Locale.CANADA, "%d", Tokens.getInstance().getTokenCount()));
        YoYo.with(Techniques.Flash)
                .duration(500)
                .repeat(4)
                .playOn(availableText);
    }

    /**
     * Static flag that starts true, is set true when an upload starts, and is set false in
     * onDestroy.
     */
    public static boolean isRunning = true;

}
