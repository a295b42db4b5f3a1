/*
 * Runs a small transparent-window editor for one short text value, taking its initial text from
 * the "input" extra and its label from the "hint" extra, and finishing at once if there are no
 * extras. Typing is limited by a control-character filter and an 18-character cap. On save,
 * validateInput picks a character rule by comparing the label with resource strings, and valid
 * text goes back trimmed under the "hint" result extra with RESULT_OK. Cancel finishes without a
 * result, and error messages clear themselves after 3.5 seconds.
 */
package fou.by.com.taboom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.support.TextSanitizer;

import java.util.Objects;

public class TextInputActivity extends Activity {

    private TextInputLayout inputLayout;
    private TextInputEditText inputEditText;
    /**
     * One sanitizer reused for every save; validateInput loads it with the current text before
     * each check.
     */
    private TextSanitizer wordValidator;
    /**
     * Created on the first error and reused for later ones.
     */
    private CountDownTimer errorTimer;
    /**
     * First holds the initial text, then the label, which also picks the validation rule.
     */
    private String hint;
    private Button saveButton;

    private void hideKeyboard(View view) {
        // Goes through the input method service with the given view's window token, so it works
        // for either button.
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void showError(String msg) {
        // The message stays visible until the timer's onFinish clears it after 3500 ms.
        inputLayout.setError(msg);
        if (errorTimer == null) {
            errorTimer = new CountDownTimer(3500, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    inputLayout.setError("");
                }
            };
        }
        errorTimer.start();
    }


    /**
     * Rejects text under 2 characters after trimming: "a " trims to "a" and fails. It then puts
     * the sanitizer's text in the field, cursor at the end, before the rule chosen by the label
     * runs.
     */
    private boolean validateInput() {
        if (Objects.requireNonNull(inputEditText.getText()).toString().trim().length() < 2) {
            showError(getResources().getString(R.string.small_word_length));
            return false;
        }
        wordValidator.setText(inputEditText.getText().toString().trim());
        inputEditText.setText(wordValidator.getText());
        inputEditText.setSelection(wordValidator.getText().length());
        // The rule follows the label text the caller passed: the nickname label keeps only letters
        // and digits, the main-word label removes the listed symbols and digits, and any other
        // label removes punctuation.
        if (hint.equals(getResources().getString(R.string.nickname))) {
            if (wordValidator.keepOnlyChars("a-zA-Z" + "0-9")) {
                showError(getResources().getString(R.string.nickname_restrict));
                // When a check reports true, the field shows the sanitized text and the save is
                // refused, so the user sees the change and must save again.
                inputEditText.setText(wordValidator.getText());
                inputEditText.setSelection(wordValidator.getText().length());
                return false;
            }
        } else {
            if (hint.equals(getResources().getString(R.string.main_word))) {
                if (wordValidator.removeChars("`~!@#$%^&*()\\-_=+\\[\\]{}\\\\;:'/<>,.?\"|" + "0-9")) {
                    showError(getResources().getString(R.string.main_word_restrict));
                    inputEditText.setText(wordValidator.getText());
                    inputEditText.setSelection(wordValidator.getText().length());
                    return false;
                }
            } else if (wordValidator.removePunctuation()) {
                showError(getResources().getString(R.string.other_word_restrict));
                inputEditText.setText(wordValidator.getText());
                inputEditText.setSelection(wordValidator.getText().length());
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fhfru);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        inputLayout = findViewById(R.id.text_input_layout);
        inputEditText = findViewById(R.id.text_input_editext);
        saveButton = findViewById(R.id.saveBtn);
        ImageView cancelBtn = findViewById(R.id.cancel_btn);
        // The length filter caps typing at 18 characters.
        InputFilter[] filters = new InputFilter[2];
        filters[0] = TextSanitizer.controlCharFilter;
        filters[1] = new InputFilter.LengthFilter(18);
        inputEditText.setFilters(filters);
        wordValidator = new TextSanitizer();
        if (getIntent().getExtras() != null) {
            hint = getIntent().getExtras().getString("input");
            // The initial text is placed with the cursor at its end, before the same variable is
            // reused for the label.
            inputEditText.setText(hint);
            inputEditText.setSelection(hint.length());
            hint = getIntent().getExtras().getString("hint");
            inputLayout.setHint(hint);
        } else {
            // Without extras there is neither text nor label, so the screen closes straight away.
            finish();
        }
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the app-wide click debounce with the save button.
                if (AppController.getInstance().isClickDebounced()) {
                    return;
                }
                AppController.getInstance().resetClickTimer();
                hideKeyboard(v);
                finish();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppController.getInstance().isClickDebounced()) {
                    return;
                }
                AppController.getInstance().resetClickTimer();
                if (validateInput()) {
                    Intent i = new Intent();
                    // The trimmed text goes back under the "hint" key, the same key that carried
                    // the label in.
                    i.putExtra("hint", Objects.requireNonNull(inputEditText.getText()).toString().trim());
                    setResult(RESULT_OK, i);
                    hideKeyboard(v);
                    finish();
                }
            }
        });

        inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The keyboard's Done key goes through the save button's click, so it gets the
                    // same debounce and validation.
                    saveButton.performClick();
                }
                // Always false, so the default handling of the editor action still runs.
                return handled;
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            // Turns off the closing transition only when the screen is finishing.
            overridePendingTransition(0, 0);
        }
    }
}
