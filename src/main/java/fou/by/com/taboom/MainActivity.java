/*
 * Home screen with three fixed tabs in a pager that cannot be swiped: game settings, teams and
 * settings. updatePercentage estimates how much of the selected word pool one game will use and
 * colours an info bar by that share. updateProgressBars then splits the difficulty bars by each
 * level's word count. A reward-ad dialog and the AdManager callback report the outcome to the
 * settings fragment and to adShown, which is written into GameState on back press. Settings and
 * the database path are saved across recreation and restored before the pager is built.
 */
package fou.by.com.taboom;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import fou.by.com.taboom.game.GameState;
import fou.by.com.taboom.ui.GameSettingsFragment;
import fou.by.com.taboom.ui.SettingsFragment;
import fou.by.com.taboom.ui.TeamsFragment;

import java.util.Locale;
import java.util.Objects;

public class MainActivity extends AppCompatActivity {
    /**
     * True between onResume and onPause or onDestroy. It is static so other code can tell whether
     * this screen is in front.
     */
    public static boolean isActive;
    private TextView infoBar;
    private TextView[] percBars;
    private TextView antiBar;
    private TextView percStatusText;
    private SwipeViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Read from the "cmo" preference in setupViewPager, default 3.0, before the first
     * updatePercentage.
     */
    private double multiplier;
    private ImageView avatarImage;
    private SettingsFragment settingsFragment;
    private AdManager adManager;
    /**
     * Starts as GameState.isReady and becomes false after a successful reward. onBackPressed
     * writes it back into GameState.
     */
    public boolean adShown;

    private void updateProgressBars() {
        double[] perc = new double[3];
        // Before counts are loaded the row is null and the bars keep their previous weights.
        if (GameState.getInstance().getCountRow() == null) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            perc[i] = 0.0;
            // Only difficulties enabled in the filter get a share, equal to their count divided by
            // the selected total. For example, counts 20, 10 and 0 of 30 selected give 0.667,
            // 0.333 and 0.
            if (GameState.getInstance().getSettings().getDiffFilter()[i]) {
                int count = GameState.getInstance().getCountRow()[i];
                if (count > 0) {
                    perc[i] = ((double) count / (double) GameState.getInstance().getSelectedCount());
                }
            }
        }
        // When no enabled level has words, the "no words" text replaces the count text and the
        // avatar is tinted black.
        if (perc[0] + perc[1] + perc[2] == 0) {
            findViewById(R.id.ctv_tv).setVisibility(View.INVISIBLE);
            findViewById(R.id.no_words_tv).setVisibility(View.VISIBLE);
            avatarImage.setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_IN);
        } else {
            avatarImage.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);
            findViewById(R.id.no_words_tv).setVisibility(View.INVISIBLE);
            findViewById(R.id.ctv_tv).setVisibility(View.VISIBLE);
        }
        // A zero width with a weight makes each bar take its weight's fraction of the row.
        percBars[0].setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, (float) perc[0]));
        percBars[1].setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, (float) perc[1]));
        percBars[2].setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, (float) perc[2]));
    }

    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != inputMethodManager) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void bindViews() {
        infoBar = findViewById(R.id.infoBar);
        antiBar = findViewById(R.id.antiTv);
        percStatusText = findViewById(R.id.perc_status_tv);
        percBars = new TextView[3];
        percBars[0] = findViewById(R.id.perc_easy_tv);
        percBars[1] = findViewById(R.id.perc_med_tv);
        percBars[2] = findViewById(R.id.perc_hard_tv);
        avatarImage = findViewById(R.id.av_tv);
        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tabs_layout);
    }

    private void setListeners() {
        adManager.setResultCallback(new AdManager.RewardCallback() {
            @Override
            public void onRewardResult(boolean success) {
                // Success gives false and failure gives true, and the settings fragment is told
                // the same outcome.
                adShown = !success;
                settingsFragment.updateAdsLayout(success);
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The keyboard from a text field on one tab is hidden whenever the pager's scroll
                // state changes. Any error is printed and ignored.
                try {
                    hideKeyboard(getWindow().getDecorView());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shared 500 ms timer in AppController drops repeated taps, so only one
                // GameActivity is started.
                if (AppController.getInstance().isClickDebounced()) {
                    return;
                }

                AppController.getInstance().resetClickTimer();
                Intent intent = new Intent(MainActivity.this, GameActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slidein_left, R.anim.slidout_right);
                // The button is swapped for a progress view while the transition runs. finish
                // removes this screen from the back stack.
                view.setVisibility(View.INVISIBLE);
                findViewById(R.id.progress_fab).setVisibility(View.VISIBLE);
                finish();
            }
        });

        findViewById(R.id.available_cards_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppController.getInstance().isClickDebounced()) {
                    return;
                }
                AppController.getInstance().resetClickTimer();

                Intent intent = new Intent(MainActivity.this, HelpActivity.class);
                intent.putExtra("help", "options");
                startActivity(intent);
                overridePendingTransition(R.anim.slidein_up, R.anim.do_nothing);
            }
        });
    }

    private void setupTabIcons() {

        // getTabAt returns null past the last tab. setupWithViewPager created one tab per
        // fragment, three here, so indexes 0 to 2 exist.
        Objects.requireNonNull(tabLayout.getTabAt(0)).setIcon(getResources().getDrawable(R.drawable.ic_card_vector));
        Objects.requireNonNull(tabLayout.getTabAt(0)).setCustomView(R.layout.hfhtd);

        Objects.requireNonNull(tabLayout.getTabAt(1)).setIcon(getResources().getDrawable(R.drawable.team_people));
        Objects.requireNonNull(tabLayout.getTabAt(1)).setCustomView(R.layout.hfhtd);

        Objects.requireNonNull(tabLayout.getTabAt(2)).setIcon(getResources().getDrawable(R.drawable.settings_icon));
        Objects.requireNonNull(tabLayout.getTabAt(2)).setCustomView(R.layout.hfhtd);
    }

    private void setupViewPager() {
        // A non-numeric stored value makes parseDouble throw.
        multiplier = Double.parseDouble(AppController.getInstance().getPref("cmo", "3.0"));
        HomePagerAdapter adapter =
                new HomePagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new GameSettingsFragment());
        adapter.addFragment(new TeamsFragment());
        adapter.addFragment(new SettingsFragment());
        // Counts must be loaded before updatePercentage so that updateProgressBars has a count row
        // and a selected total. That call also needs bindViews to have run first.
        GameState.getInstance().loadCounts();
        updatePercentage();
        viewPager.setAdapter(adapter);
        // Swiping is off, so the tabs are the only way to change page.
        viewPager.setSwipe(false);
        tabLayout.setupWithViewPager(viewPager);
        setupTabIcons();
        // Index 2 is the SettingsFragment, matching the order of addFragment calls above. After a
        // recreation the pager shows the one the fragment manager restored under its page tag.
        settingsFragment = (SettingsFragment) getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":2");
        if (settingsFragment == null) {
            settingsFragment = ((SettingsFragment) adapter.getItem(2));
        }
        adShown =  GameState.getInstance().isReady();
    }

    public void updatePercentage() {
        int count = GameState.getInstance().getSelectedCount();
        // Demand is multiplier times the time limit divided by 30000, times teams, times rounds.
        // For example, 3.0 × (60000 / 30000) × 2 teams × 3 rounds gives 36.
        double total = this.multiplier * (GameState.getInstance().getSettings().getTimeLimit() / 30000.0) * GameState.getInstance().getSettings().getTeams().size() * GameState.getInstance().getSettings().getRounds();
        // With no words selected the divisor becomes 1, avoiding a division by zero.
        if (count == 0) {
            count = 1;
        }
        // Using the example above with 120 selected words, 36 / 120 × 100 gives 30%.
        double perc = total / count * 100;
        double show_perc = perc;
        // Below 90 the bar is green and the figure shown is at least 0.1%. From 90 up to 100 it is
        // orange. At 100 or more it is red and shows a fixed string instead of a number.
        if (perc < 90) {
            if (show_perc < 0.1) {
                show_perc = 0.1;
            }
            percStatusText.setText(String.format(Locale.CANADA, "%.1f%%", show_perc));
            infoBar.setBackgroundColor(getResources().getColor(R.color.success_green));
        } else if (perc >= 90 && perc < 100) {
            percStatusText.setText(String.format(Locale.CANADA, "%.1f%%", show_perc));
            infoBar.setBackgroundColor(getResources().getColor(R.color.success_orange));
        } else {
            infoBar.setBackgroundColor(getResources().getColor(R.color.red));
            percStatusText.setText(getResources().getString(R.string.ekato));
        }
        // The bar takes the used fraction of the width and antiBar the rest, e.g. 0.3 and 0.7; at
        // most the whole width.
        float weight = (float) Math.min(total / count, 1.0);
        infoBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, weight));
        antiBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f - weight));
        // The difficulty bars are refreshed on every percentage update.
        updateProgressBars();
    }

    public TextView[] getPercBars() {
        return percBars;
    }

    public void showAdDialog() {
        final Dialog ad_dialog = new Dialog(this);
        ad_dialog.setContentView(R.layout.hfhjy);
        // The dialog can only be closed through its two buttons.
        ad_dialog.setCancelable(false);

        Button btn = ad_dialog.findViewById(R.id.dialog_action_btn);
        TextView title = ad_dialog.findViewById(R.id.dialog_title_tv);
        title.setText(getResources().getString(R.string.ingameadsmsg));
        btn.setText(getResources().getString(R.string.watch_video));

        if (ad_dialog.getWindow() != null) {
            ad_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        ad_dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declining is reported to the settings fragment as no reward.
                settingsFragment.updateAdsLayout(false);
                ad_dialog.dismiss();
            }
        });
        btn.findViewById(R.id.dialog_action_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ad_dialog.dismiss();
                // When the ad is ready, its result arrives later through the callback set in
                // setListeners. Otherwise a toast is shown and no reward is reported at once.
                if (adManager != null && adManager.isRewardAdReady()) {
                    adManager.showRewardAd();
                } else {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.ad_load_failed), Toast.LENGTH_SHORT).show();
                    settingsFragment.updateAdsLayout(false);
                }
            }
        });
        ad_dialog.show();
    }

    @Override
    public void onBackPressed() {
        if (AppController.getInstance().isClickDebounced()) {
            return;
        }

        AppController.getInstance().resetClickTimer();
        if (null != GameState.getInstance().getDeck()) {
            GameState.getInstance().getDeck().clear();
        }

        // The ad outcome is stored before leaving, so the next screen to read GameState.isReady
        // sees it.
        GameState.getInstance().setReady(adShown);
        finish();
        overridePendingTransition(R.anim.do_nothing, R.anim.slidout_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hfhdg);
        // The path and settings are restored only if onSaveInstanceState wrote the "cardsCount"
        // key. This happens before setupViewPager so the counts use the restored settings.
        if (null != savedInstanceState) {
            if (savedInstanceState.containsKey("cardsCount")) {
                GameState.getInstance().databasePath = savedInstanceState.getString("cardsCount");
                GameState.getInstance().setSettings(savedInstanceState.getParcelable("gs"));
            }
        }
        // Built before setListeners, which registers the reward callback on it.
        adManager = new AdManager(this);
        bindViews();
        setupViewPager();
        setListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActive = false;
        // Card checks and downloads still in flight under these tags are dropped with the screen.
        AppController.getInstance().cancelRequests("check_for_cards_request");
        AppController.getInstance().cancelRequests("download_cards_request");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The "cardsCount" key holds the database path and must match the key read in onCreate.
        outState.putString("cardsCount", GameState.getInstance().databasePath);
        outState.putParcelable("gs", GameState.getInstance().getSettings());
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
    }
}
