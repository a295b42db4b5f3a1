/*
 * Settings-style screen showing a fixed version label and an update button when Tokens reports a
 * version above 16. It also opens the store listing, the privacy policy, the consent screen, a
 * Facebook page and a support email. Every handler passes through the click timer shared in
 * AppController, so a tap within 500 ms of any accepted tap elsewhere in the app is ignored. The
 * privacy settings row appears only when consent was denied.
 */
package fou.by.com.taboom;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import consent.ui.ConsentActivity;

import consent.manager.ConsentHelper;

import fou.by.com.taboom.game.Tokens;

public class UpdateActivity extends AppCompatActivity {
    private LinearLayout privacyLayout;
    private LinearLayout privacySettingsLayout;
    private LinearLayout emailLayout;
    private LinearLayout facebookLayout;
    private Button updateButton;
    private ImageView closeButton;
    private TextView versionText;
    private TextView versionDescText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hfhjh);
        bindViews();
        setListeners();
        updateVersionInfo();
        // Runs after bindViews, whose views it changes, in the same order as the version info.
        updatePrivacyVisibility();
    }

    private void bindViews() {
        updateButton = findViewById(R.id.update_btn);
        closeButton = findViewById(R.id.close_btn);
        versionText = findViewById(R.id.app_version_tv);
        versionDescText = findViewById(R.id.version_desc_tv);
        facebookLayout = findViewById(R.id.fb_layout);
        emailLayout = findViewById(R.id.email_layout);
        privacyLayout = findViewById(R.id.privacy_layout);
        privacySettingsLayout = findViewById(R.id.privacy_settings_layout);
    }

    private void onCloseClicked(View v) {
        // Each handler checks the shared timer and then resets it, so two quick taps on different
        // rows start only the first action.
        if (AppController.getInstance().isClickDebounced()) return;
        AppController.getInstance().resetClickTimer();
        finish();
        overridePendingTransition(R.anim.do_nothing, R.anim.do_nothing);
    }

    private void onUpdateClicked(View v) {
        if (AppController.getInstance().isClickDebounced()) return;
        AppController.getInstance().resetClickTimer();
        openStore();
    }

    private void onPrivacyClicked(View v) {
        if (AppController.getInstance().isClickDebounced()) return;
        AppController.getInstance().resetClickTimer();
        openPrivacyPolicy();
    }

    private void onPrivacySettingsClicked(View v) {
        if (AppController.getInstance().isClickDebounced()) return;
        AppController.getInstance().resetClickTimer();
        openConsent();
    }

    private void onFacebookClicked(View v) {
        if (AppController.getInstance().isClickDebounced()) return;
        AppController.getInstance().resetClickTimer();
        openFacebook();
    }

    private void onEmailClicked(View v) {
        if (AppController.getInstance().isClickDebounced()) return;
        AppController.getInstance().resetClickTimer();
        sendEmail();
    }

    private void setListeners() {
        closeButton.setOnClickListener(this::onCloseClicked);
        updateButton.setOnClickListener(this::onUpdateClicked);
        privacyLayout.setOnClickListener(this::onPrivacyClicked);
        privacySettingsLayout.setOnClickListener(this::onPrivacySettingsClicked);
        facebookLayout.setOnClickListener(this::onFacebookClicked);
        emailLayout.setOnClickListener(this::onEmailClicked);
    }

    private void openConsent() {
        Intent i = new Intent(UpdateActivity.this, ConsentActivity.class);
        // ConsentActivity receives the string extra "review" set to "true".
        i.putExtra("review", "true");
        startActivity(i);
        overridePendingTransition(R.anim.do_nothing, R.anim.do_nothing);
    }

    private void openFacebook() {
        Intent intent;
        String facebook_link;
        final String player_fburl = "https://www.facebook.com/examplepage";
        try {
            getPackageManager().getPackageInfo("com.facebook.katana", 0);
            facebook_link = "fb://facewebmodal/f?href=" + player_fburl;
        } catch (PackageManager.NameNotFoundException e) {
            facebook_link = player_fburl;
        }
        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebook_link));
        // If neither the app nor a browser can handle the link, a toast is shown instead of
        // crashing.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getResources().getString(R.string.not_found_fb_or_browser), Toast.LENGTH_LONG).show();
        }
    }

    private void openPrivacyPolicy() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.studio.example/privacy_policy.html")));
    }

    private void sendEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // The mailto data and empty subject and body open a new message. The chooser lets the user
        // pick a mail client.
        emailIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        emailIntent.setData(Uri.parse("mailto:support@studio.example"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        try {
            startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_mail)));
        } catch (ActivityNotFoundException ex) {
            // If no app handles the chooser, a toast explains it.
            Toast.makeText(this, getResources().getString(R.string.no_client_installed), Toast.LENGTH_SHORT).show();
        }
    }

    private void updatePrivacyVisibility() {
        boolean denied = ConsentHelper.isConsentDenied(AppController.getInstance().getConsentManager().loadConsent());
        // Consent state is read once on create, so a change made on the consent screen shows only
        // when this screen is recreated.
        privacySettingsLayout.setVisibility(denied ? View.VISIBLE : View.GONE);
    }

    private void updateVersionInfo() {
        versionText.setText("2.6");
        // A latest version of 16 or below hides the button and dims the text to half opacity.
        // Anything above shows the button at full opacity.
        if (Tokens.getInstance().getLatestVersion() <= 16) {
            updateButton.setVisibility(View.GONE);
            versionDescText.setText(getResources().getString(R.string.no_updates));
            versionDescText.setAlpha(0.5f);
        } else {
            updateButton.setVisibility(View.VISIBLE);
            versionDescText.setText(getResources().getString(R.string.update_found));
            versionDescText.setAlpha(1.0f);
        }
    }

    private void openStore() {
        try {
            // The market scheme opens the store app, and when nothing handles it the web store
            // page opens instead.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The slide-down exit plays only when the activity is finishing.
        if (isFinishing()) {
            overridePendingTransition(0, R.anim.slidout_down);
        }
    }
}
