/*
 * Runs a two-step consent screen. The first step is a year-of-birth picker; the second has
 * switches for personalised ads and crash reporting. onCreate starts on the age step when the
 * stored consent's age is unknown, otherwise on the consent step. The ageStep flag decides whether
 * the shared action button saves the age or the switch choices. Values are set on the object
 * returned by ConsentManager.loadConsent before saveAge or saveConsent is called. A "review"
 * intent extra marks a revisit: it shows the close button, allows back, withholds RESULT_OK and
 * restarts the main screen when choices change.
 */
package consent.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.shawnlin.numberpicker.NumberPicker;

import consent.manager.ConsentHelper;
import consent.manager.ConsentManager;
import consent.model.Consent;

import fou.by.com.taboom.AppController;
import fou.by.com.taboom.R;
import fou.by.com.taboom.MainActivity2;

import java.util.Calendar;

public class ConsentActivity extends androidx.appcompat.app.AppCompatActivity {

  private ConstraintLayout ageLayout;
  private LinearLayout consentLayout, adsLayout, crashLayout;
  private Button consentActionButton, acceptAllButton, rejectAllButton, closeButton;
  private SwitchCompat adsSwitch, crashSwitch;
  private ImageView adsArrow, crashArrow;
  private TextView adsDesc, crashDesc, agePrivacyText;
  private NumberPicker numberPicker;
  private String[] ages;
  /**
   * ageStep gates the reject and accept handlers and routes the action button; reviewMode is read
   * in findViews, so it must be set before that call.
   */
  private boolean ageStep, reviewMode, adsExpanded = false, crashExpanded = false;
  /**
   * Snapshot of the consent as it was when the consent step opened, used to tell whether the user
   * changed anything.
   */
  private Consent savedConsent;
  private ConsentManager consentManager;
  /**
   * Kept as a field so each collapse animation reuses the same end action that hides the text once
   * it has faded out.
   */
  private final Runnable hideAdsDescRunnable = new Runnable() {
    @Override
    public void run() {
      adsDesc.setVisibility(View.GONE);
    }
  };
  private final Runnable hideCrashDescRunnable = new Runnable() {
    @Override
    public void run() {
      crashDesc.setVisibility(View.GONE);
    }
  };

  private void openMainActivity() {
    // FLAG_ACTIVITY_CLEAR_TASK with NEW_TASK removes every activity in the current task, this one
    // included, so no finish call follows.
    Intent intent = new Intent(this, MainActivity2.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(intent);
  }

  private void updateSwitches() {
    boolean personalizedOn = consentManager.isPersonalised();
    boolean crashOn = consentManager.isCrashlyticsEnabled();
    adsSwitch.setChecked(personalizedOn);
    // Half opacity marks a section whose switch is off; the switch listeners apply the same rule
    // on later changes.
    adsLayout.setAlpha(personalizedOn ? 1.0f : 0.5f);
    crashSwitch.setChecked(crashOn);
    crashLayout.setAlpha(crashOn ? 1.0f : 0.5f);
  }

  private void populateAgePicker() {
    int currentYear = Calendar.getInstance().get(Calendar.YEAR);
    // The isEu check wins over the isBrazil one. A user in neither region gets a threshold of 12.
    int age = consentManager.loadConsent().isEu() ? 15 : consentManager.loadConsent().isBrazil() ? 17 : 12;
    // One slot per year from 1950 to the current year, plus one extra slot for the "--"
    // placeholder.
    ages = new String[currentYear - 1950 + 2];
    int year = 1950, c = 0, pos = 0;
    // With current year Y and threshold 15, the list runs 1950 … Y-16, "--", Y-15 … Y. Years after
    // the placeholder belong to users at or under the threshold.
    while (year <= currentYear) {
      // A "--" placeholder goes right before the year matching the age threshold and is preselected
      if ((currentYear - (year)) == age) {
        ages[c] = "--";
        pos = c;
        c++;
      }
      ages[c] = String.valueOf(year);
      c++;
      year++;
    }
    numberPicker.setDisplayedValues(ages);
    numberPicker.setMinValue(0);
    numberPicker.setMaxValue(ages.length - 1);
    // The picker opens on the placeholder, so the user must scroll before the OK button becomes
    // enabled.
    numberPicker.setValue(pos);
  }

  private void showAgeStep() {
    ageStep = true;
    consentActionButton.setText(R.string.ok_word);
    // Stays disabled until onAgeChanged sees a real year selected.
    consentActionButton.setEnabled(false);
    populateAgePicker();
    if (consentLayout.getVisibility() == View.VISIBLE) {
      consentLayout.setVisibility(View.GONE);
    }
    if (rejectAllButton.getVisibility() == View.VISIBLE) {
      rejectAllButton.setVisibility(View.GONE);
    }
    if (acceptAllButton.getVisibility() == View.VISIBLE) {
      acceptAllButton.setVisibility(View.GONE);
    }
    ageLayout.setVisibility(View.VISIBLE);
  }

  private void bindListeners() {
    consentActionButton.setOnClickListener(this::onConsentActionClick);
    rejectAllButton.setOnClickListener(this::onRejectAllClick);
    acceptAllButton.setOnClickListener(this::onAcceptAllClick);
    numberPicker.setOnValueChangedListener(this::onAgeChanged);
    closeButton.setOnClickListener(this::onCloseClick);
    adsSwitch.setOnCheckedChangeListener(this::onAdsSwitchChanged);
    crashSwitch.setOnCheckedChangeListener(this::onCrashSwitchChanged);
    adsArrow.setOnClickListener(this::onAdsArrowClick);
    crashArrow.setOnClickListener(this::onCrashArrowClick);
    agePrivacyText.setOnClickListener(this::onPrivacyClick);
  }

  private void finishWithResult() {
    // In review mode the result is left unset, so the caller gets the default result rather than
    // RESULT_OK.
    if (!reviewMode) {
      setResult(RESULT_OK);
    }
    finish();
    // Replaces the default exit animation with the do_nothing animation on both sides.
    overridePendingTransition(R.anim.do_nothing, R.anim.do_nothing);
  }

  private void toggleAdsDescription() {
    if (adsExpanded) {
      adsExpanded = false;
      adsArrow.animate().rotation(0);
      // Fades out over 100 ms, then the runnable sets GONE so the collapsed text takes no space.
      adsDesc.animate().alpha(0).setDuration(100).withEndAction(hideAdsDescRunnable);
    } else {
      adsExpanded = true;
      adsArrow.animate().rotation(90);
      adsDesc.setVisibility(View.VISIBLE);
      // The text becomes visible at alpha 0 and fades in after a 200 ms delay, which leaves time
      // for the arrow to rotate.
      adsDesc.animate().setStartDelay(200).alpha(1);
    }
  }

  private void findViews() {
    ageLayout = (findViewById(R.id.age_layout));
    consentLayout = (findViewById(R.id.consent_layout));
    adsLayout = (findViewById(R.id.ads_layout));
    crashLayout = (findViewById(R.id.crash_layout));
    consentActionButton = (findViewById(R.id.consentActionBtn));
    acceptAllButton = (findViewById(R.id.acceptAllBtn));
    rejectAllButton = (findViewById(R.id.rejectAllBtn));
    closeButton = (findViewById(R.id.close_btn));
    adsSwitch = (findViewById(R.id.ads_switch));
    crashSwitch = (findViewById(R.id.crash_switch));
    adsArrow = (findViewById(R.id.ads_arrow));
    crashArrow = (findViewById(R.id.crash_arrow));
    adsDesc = (findViewById(R.id.ads_desc));
    crashDesc = (findViewById(R.id.crash_desc));
    numberPicker = (findViewById(R.id.numberPicker));
    agePrivacyText = findViewById(R.id.age_view_privacy_tv);
    TextView agePrivacyLink = (findViewById(R.id.privacy_link));
    // The privacy URL is put into the string resource, and Html.fromHtml turns it into a link.
    // LinkMovementMethod makes that link tappable.
    agePrivacyLink.setText(Html.fromHtml(getString(R.string.privacy_subtitle, "https://policy.example/privacy_policy.html")));
    agePrivacyLink.setMovementMethod(LinkMovementMethod.getInstance());

    adsDesc.setMovementMethod(LinkMovementMethod.getInstance());
    crashDesc.setMovementMethod(LinkMovementMethod.getInstance());
    // INVISIBLE rather than GONE keeps the button's space in the layout outside review mode.
    closeButton.setVisibility(reviewMode ? View.VISIBLE : View.INVISIBLE);
  }

  private void onConsentActionClick(View v) {
    if (ageStep) {
      saveAgeAndContinue();
    } else {
      // Only the consent step reaches this branch, and the two switch states are written before
      // saving.
      consentManager.loadConsent().updateConsent(adsSwitch.isChecked(), crashSwitch.isChecked());
      saveConsentAndFinish();
    }
  }

  private void saveAgeAndContinue() {
    // The selected entry is a year string. Passing the placeholder is prevented only because the
    // button is disabled while "--" is selected.
    int age = Integer.parseInt(ages[numberPicker.getValue()]);
    consentManager.loadConsent().setAge(age);
    // Under-13 users have only the age stored, and the screen closes without a consent step.
    if (consentManager.loadConsent().isUnder13()) {
      consentManager.saveAge();
      finishWithResult();
    } else {
      // ConsentHelper derives a consent from the stored data, including the age just set. The
      // switch step appears only when the manager reports that this consent needs updating;
      // otherwise age and consent are saved together.
      consentManager.loadConsent().setConsent(ConsentHelper.computeConsent(consentManager.loadConsent()));
      if (consentManager.needsConsentUpdate()) {
        showConsentStep();
      } else {
        consentManager.saveAge();
        consentManager.saveConsent();
        finishWithResult();
      }
    }
  }

  private void saveConsentAndFinish() {
    // In review mode with unchanged choices, storage is rewritten only when the consent status
    // differs, and the main screen is not restarted.
    if (reviewMode && consentManager.loadConsent().getConsent().matches(savedConsent)) {
      if (!savedConsent.getStatus().equals(consentManager.loadConsent().getConsent().getStatus())) {
        consentManager.saveConsent();
      }
      finishWithResult();
    } else {
      // A changed choice, or a first visit, always persists the consent. Outside review mode the
      // age is also saved here, because the under-13 and no-update paths save it elsewhere.
      consentManager.saveConsent();
      if (reviewMode) {
        openMainActivity();
      } else {
        consentManager.saveAge();
        finishWithResult();
      }
    }
  }

  private void onRejectAllClick(View v) {
    // The reject and accept buttons are hidden during the age step; this check also ignores any
    // click that still arrives.
    if (ageStep) return;
    consentManager.loadConsent().updateConsent(false, false);
    saveConsentAndFinish();
  }

  private void onAcceptAllClick(View v) {
    if (ageStep) return;
    consentManager.loadConsent().updateConsent(true, true);
    saveConsentAndFinish();
  }

  private void onAgeChanged(NumberPicker picker, int oldVal, int newVal) {
    // OK is enabled for any real year and disabled again whenever the wheel lands back on the
    // placeholder.
    consentActionButton.setEnabled(!ages[newVal].equals("--"));
  }

  private void onCloseClick(View v) {
    finishWithResult();
  }

  private void onAdsSwitchChanged(CompoundButton buttonView, boolean isChecked) {
    adsLayout.setAlpha(isChecked ? 1f : 0.5f);
    // Any switch change re-enables the action button, so the user can save a partial selection.
    if (!consentActionButton.isEnabled()) {
      consentActionButton.setEnabled(true);
    }
  }

  private void onCrashSwitchChanged(CompoundButton buttonView, boolean isChecked) {
    crashLayout.setAlpha(isChecked ? 1f : 0.5f);
    if (!consentActionButton.isEnabled()) {
      consentActionButton.setEnabled(true);
    }
  }

  private void showConsentStep() {
    ageStep = false;
    consentActionButton.setText(R.string.accept_selected);
    if (ageLayout.getVisibility() == View.VISIBLE) {
      ageLayout.setVisibility(View.GONE);
    }
    // The snapshot is taken before the switches can change, so saveConsentAndFinish can compare
    // against the stored choices. It stays null while the consent is temporary.
    if (!consentManager.loadConsent().isTemporaryConsent()) {
      savedConsent = consentManager.loadConsent().getConsent().copy();
    }
    updateSwitches();
    // The button stays disabled until either switch changes; setting the switches above fires
    // their listeners, so it is disabled after them.
    consentActionButton.setEnabled(false);
    consentLayout.setVisibility(View.VISIBLE);
    rejectAllButton.setVisibility(View.VISIBLE);
    acceptAllButton.setVisibility(View.VISIBLE);
  }

  private void onAdsArrowClick(View v) {
    toggleAdsDescription();
  }

  private void onCrashArrowClick(View v) {
    toggleCrashDescription();
  }

  private void onPrivacyClick(View v) {
    openPrivacyPolicy();
  }

  private void openPrivacyPolicy() {
    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacy_policy.html"));
    startActivity(browserIntent);
  }

  @Override
  public void onBackPressed() {
    // Outside review mode back is swallowed and super is not called, so the flow cannot be
    // dismissed until the user completes a step.
    if (reviewMode) {
      finishWithResult();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_consent_layout);

    consentManager = AppController.getInstance().getConsentManager();
    // Only the presence of the "review" extra matters; its value is ignored.
    reviewMode = getIntent().hasExtra("review");
    findViews();
    bindListeners();
    // The initial step depends only on the stored age, so a returning user with a known age goes
    // straight to the switches.
    if (consentManager.loadConsent().isAgeUnknown()) {
      showAgeStep();
    } else {
      showConsentStep();
    }
  }

  private void toggleCrashDescription() {
    // Same expand and collapse sequence as toggleAdsDescription, applied to the crash-reporting
    // section.
    if (crashExpanded) {
      crashExpanded = false;
      crashArrow.animate().rotation(0f);
      crashDesc.animate().alpha(0f).setDuration(100).withEndAction(hideCrashDescRunnable);
    } else {
      crashExpanded = true;
      crashArrow.animate().rotation(90f);
      crashDesc.setVisibility(View.VISIBLE);
      crashDesc.animate().setStartDelay(200).alpha(1f);
    }
  }
}
