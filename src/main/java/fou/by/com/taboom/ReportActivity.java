/*
 * Shows a report form for one cached word, where the intent's action id picks the form: id 2 shows
 * a difficulty picker and any other id shows a comment box. The submit handler checks the input
 * for that action. It then calls sendReport, which swaps the button for a progress bar and passes
 * a GameFiles built from the word id, action id and text to WebApi. The result comes back through
 * the listener to onReportResult, which restores the button and then either credits Tokens and
 * closes, or shows a connection error.
 */
package fou.by.com.taboom;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.textfield.TextInputEditText;

import fou.by.com.taboom.game.Card;
import fou.by.com.taboom.game.GameFiles;
import fou.by.com.taboom.game.SoundPlayer;
import fou.by.com.taboom.game.Tokens;

import app.support.FlagListener;
import app.support.TextSanitizer;

import java.util.Objects;

public class ReportActivity extends AppCompatActivity {

    private ProgressBar progressBar;
    private int actionId;
    private TextInputEditText commentField;
    private Button submitButton;
    private Card word;
    private String actionText;
    private int difficulty;
    /**
     * Shared by every instance because it is static; sendReport sets it true and onDestroy sets it
     * false.
     */
    public static boolean alive = true;
    private TextView easyLabel, normalLabel, hardLabel;

    private void showSubmitButton() {
        progressBar.setVisibility(View.GONE);
        submitButton.setVisibility(View.VISIBLE);
    }

    private void showProgress() {
        submitButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * The button is restored before either branch, so after a failed send the user can submit
     * again; the activity finishes only when the report was sent.
     */
    private void onReportResult(boolean isSent) {
        showSubmitButton();
        if (isSent) {
            Tokens.getInstance().onReportSent();
            Toast.makeText(ReportActivity.this, getResources().getString(R.string.report_sent), Toast.LENGTH_SHORT).show();
            this.finish();
        } else {
            Toast.makeText(ReportActivity.this, getResources().getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hiding the submit button while the call is pending keeps a second report from being started.
     * For a difficulty report, comments carries the chosen level as text, such as "3".
     */
    private void sendReport(String comments) {
        showProgress();
        alive = true;
        WebApi.reportWord(
                new GameFiles(word.getId(), actionId, comments),
                new FlagListener() {
                    @Override
                    public void onToggle(boolean result) {
                        onReportResult(result);
                    }
                });
    }

    /**
     * All three labels are reset first, with normal getting its own medium background rather than
     * none. The selected view is set last, so when normal is chosen its medium background is
     * overwritten.
     */
    private void selectDifficulty(TextView selectedView) {
        easyLabel.setBackground(null);
        normalLabel.setBackground(getResources().getDrawable(R.drawable.diff_medium_selected_bg));
        hardLabel.setBackground(null);
        selectedView.setBackground(getResources().getDrawable(R.drawable.diff_selected_bg));
    }

    /**
     * Maps each label's view id to a level: easy 1, normal 2, hard 3.
     */
    private final View.OnClickListener difficultyClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.diff_temp_easy) {
                difficulty = 1;
                selectDifficulty(easyLabel);
            } else if (id == R.id.diff_temp_normal) {
                difficulty = 2;
                selectDifficulty(normalLabel);
            } else if (id == R.id.diff_temp_hard) {
                difficulty = 3;
                selectDifficulty(hardLabel);
            }
        }
    };

    private void setupDifficultyViews() {
        easyLabel = findViewById(R.id.diff_temp_easy);
        normalLabel = findViewById(R.id.diff_temp_normal);
        hardLabel = findViewById(R.id.diff_temp_hard);
        easyLabel.setOnClickListener(difficultyClickListener);
        normalLabel.setOnClickListener(difficultyClickListener);
        hardLabel.setOnClickListener(difficultyClickListener);
        // Starting difficulty at the word's current level means submitting without a choice is
        // rejected by the equality check in the submit handler. With no word, difficulty stays 0
        // and no label is hidden.
        if (word != null) {
            difficulty = word.getDiff();
            // The word's current difficulty is not offered as a choice
            switch (word.getDiff()) {
                case 1:
                    easyLabel.setVisibility(View.GONE);
                    break;
                case 2:
                    normalLabel.setVisibility(View.GONE);
                    break;
                case 3:
                    hardLabel.setVisibility(View.GONE);
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hfhjg);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Without extras, actionId stays 0 and both layouts keep the visibility set in the layout
        // file.
        if (getIntent().getExtras() != null) {
            actionId = getIntent().getExtras().getInt("actionid");
            actionText = getIntent().getExtras().getString("action");
            word = AppController.getInstance().getCache().getWord(getIntent().getExtras().getInt("wordid"));
            if (actionId == 2) {
                findViewById(R.id.diff_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.comments_layout).setVisibility(View.GONE);
                setupDifficultyViews();
            } else {
                findViewById(R.id.comments_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.comments_layout).requestFocus();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                findViewById(R.id.diff_layout).setVisibility(View.GONE);
            }
        }
        TextView titleView = findViewById(R.id.title_tv);
        progressBar = findViewById(R.id.progress_bar);
        submitButton = findViewById(R.id.submit_btn);
        commentField = findViewById(R.id.editext);
        // Appends a colon to whatever title the layout supplies.
        titleView.setText(String.format("%s:", titleView.getText().toString()));
        ((TextView) findViewById(R.id.action_tv)).setText(actionText);
        findViewById(R.id.exit_reports).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Taps that come too soon after the last accepted one are ignored; an accepted tap
                // restarts the timer.
                if (AppController.getInstance().isClickDebounced()) return;
                AppController.getInstance().resetClickTimer();
                finish();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                if (AppController.getInstance().isClickDebounced()) return;
                AppController.getInstance().resetClickTimer();
                // requireNonNull throws if the field returns null text. The normalized text is
                // what actions 1, 3 and the default send.
                String reportText = TextSanitizer.normalize(Objects.requireNonNull(commentField.getText()).toString());
                switch (actionId) {
                    case 2:
                        // If the picked level equals the word's current one, sound 4 plays and the
                        // difficulty label shakes instead of sending. For a word at level 2 where
                        // the user taps nothing, difficulty is still 2 and the report is refused.
                        if (difficulty == word.getDiff()) {
                            SoundPlayer.getInstance().play(4);
                            YoYo.with(Techniques.Shake).duration(150).playOn(findViewById(R.id.diff_tv));
                            return;
                        }
                        sendReport(String.valueOf(difficulty));
                        break;
                    // Action 1 sends even an empty comment.
                    case 1:
                        sendReport(reportText);
                        break;
                    case 3:
                        // Action 3 needs a non-empty comment; with one, control falls through into
                        // the default branch and sends it.
                        if (TextUtils.isEmpty(reportText)) {
                            SoundPlayer.getInstance().play(4);
                            YoYo.with(Techniques.Shake).duration(150).playOn(findViewById(R.id.comments_layout));
                            return;
                        }
                    default:
                        sendReport(reportText);
                        break;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared here so the flag is false once this screen is gone.
        alive = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
