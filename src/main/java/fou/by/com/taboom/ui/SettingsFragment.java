/*
 * Shows the round settings kept in the GameState singleton and writes the user's changes back to
 * them. onCreateView binds views, loads the stored values into the controls and only then attaches
 * listeners, so loading does not call the change handlers. Every change goes through applySetting,
 * which writes the setting, refreshes its labels and, for rounds and time, asks MainActivity to
 * refresh. The penalty seek bar is shared by time mode (steps of 5 seconds) and points mode; the
 * last value of each mode is remembered so that switching modes restores it.
 */
package fou.by.com.taboom.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import fou.by.com.taboom.MainActivity;
import fou.by.com.taboom.R;
import fou.by.com.taboom.game.GameState;

/**The settings of the game
 * Informs MainActivity of changes in the round settings
 *
 * Getting settings from GameState singleton
 */
public class SettingsFragment extends Fragment {
    /**
     * Progress times 30 seconds gives the time limit: progress 4 is stored as 120000 ms.
     */
    private SeekBar gyrosSeekBar, // 1 unit = 30 seconds
            penaltySeekBar,       // 1 unit = 5 sec or 1 point (see below)
            gyroiSeekBar,        // at least 1
            pasoSeekBar;          // 0 disables, 10 means infinite
    private TextView bombText;
    private TextView penaltyText;
    private TextView penaltyDisabledText;
    private TextView pasoDisabledText;
    private TextView gyroiText;
    private TextView pasoText;
    private Switch ixosSwitch;
    private Switch adsSwitch;
    private RelativeLayout penaltyLayout;
    private RelativeLayout pasoLayout;
    private RelativeLayout ixosLayout;
    private RelativeLayout adsLayout;

    private RadioGroup modeGroup; // two switches - time and points
    private RadioButton pointsRadio;
    private RadioButton timeRadio;
    /**
     * Tracks whether the disabled look is applied, so the normal look is restored only on the
     * change from 0 to a value.
     */
    private boolean penaltyDisabled= false; // 0 sec/points
    private boolean pasoDisabled= false; // 0 passes
    private boolean timeMode = true; // points = false
    /**
     * After loadSettings this flag is always false, so any later mode change is written to the
     * settings.
     */
    private boolean firstModeSelection = true; // the mode selection of the load only updates the views
    /**
     * savedTimeValue is in seconds and is divided by 5 for the seek bar (10 becomes progress 2);
     * savedPointsValue is used as the progress directly.
     */
    private int savedTimeValue = 10, savedPointsValue = 3; // saved values (for switching modes)

    // lets MainActivity refresh after the round settings change
    private void notifyActivity() {
        // When hosted by any other activity, changes are stored but no refresh is requested.
        if (this.getActivity() instanceof MainActivity)
            ((MainActivity)this.getActivity()).updatePercentage();
    }

    /**
     * Must run after loadSettings; if the listeners were attached earlier, the setChecked calls
     * made while loading would run the handlers.
     */
    private void setupListeners() {
        //Seekbar UI listeners
        gyroiSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress set from code (during loading or mode switching) reports fromUser false
                // and is not written back.
                if (fromUser) {
                    // A drag to 0 is pushed back to 1; that setProgress calls this method again
                    // with fromUser false, so it does not loop, and the lines below read the
                    // corrected progress.
                    if (progress < 1)
                        gyroiSeekBar.setProgress(1);
                    // Writes only when the value differs from the stored round count, which avoids
                    // redundant refreshes of MainActivity.
                    if (progress <= seekBar.getMax()
                            && GameState.getInstance().getSettings().getRounds() != seekBar.getProgress())
                        applySetting(0, seekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        gyrosSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    if(progress < 1)
                        gyrosSeekBar.setProgress(1);
                    // The stored milliseconds are turned into 30-second steps for comparison:
                    // 90000 / 1000 / 30 = 3.
                    if(progress <= seekBar.getMax() &&
                            GameState.getInstance().getSettings().getTimeLimit()/1000/30 != seekBar.getProgress())
                        applySetting(1, seekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        penaltySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 is valid and means the penalty is off (see applySetting).
                if(fromUser && progress>=0 && progress<=seekBar.getMax())
                    applySetting(2, progress); // setting and updating penalty textView
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        pasoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser && progress>=0 && progress <=seekBar.getMax())
                    applySetting(3, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        ixosSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is written as soon as the switch changes, not when the fragment closes.
                GameState.getInstance().getSettings().setIxosEnabled(isChecked);
                if(isChecked) {
                    ixosLayout.setBackground(getResources().getDrawable(R.drawable.option_set_layout_bg, null));
                }
                else {
                    ixosLayout.setBackground(getResources().getDrawable(R.drawable.option_set_layout_bg_disabled, null));
                }
            }
        });

        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the time button is handled as points mode.
                if(checkedId==timeRadio.getId()){ // time mode switch
                    selectTimeMode();
                }else{        // points mode switch
                    selectPointsMode();
                }
            }
        });

        adsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Turning the switch on marks GameState ready; turning it off either shows
                // MainActivity's ad dialog when adShown is set, leaving the ready flag unchanged
                // here, or clears the ready flag directly.
                if(isChecked){
                    adsLayout.setBackground(ResourcesCompat
                            .getDrawable(getResources(), R.drawable.option_set_layout_bg, null));
                    GameState.getInstance().setReady(true);
                }else{
                    adsLayout.setBackground(ResourcesCompat
                            .getDrawable(getResources(), R.drawable.option_set_layout_bg_disabled, null));

                    if (((MainActivity) requireActivity()).adShown) {
                        ((MainActivity) requireActivity()).showAdDialog();
                    }else{
                        GameState.getInstance().setReady(false);
                    }
                }
            }
        });

    }

    /**
     * tag picks the setting: 0 rounds, 1 time limit, 2 penalty, 3 passes; any other tag does
     * nothing.
     */
    private void applySetting(int tag, int value){
        switch(tag){
            case 0:  // gyroi
                GameState.getInstance().getSettings().setRounds(value);
                updateGyroiText(value);
                notifyActivity();
                break;
            case 1:   // gyros
                // Long arithmetic: progress 4 gives 4 * 30 * 1000 = 120000 ms.
                GameState.getInstance().getSettings().setTimeLimit(value * 30L * 1000L);
                updateBombText(value);
                notifyActivity();
                break;
            case 2:    // penalty
                // Penalty off is stored as type 0 with value 5.
                if(value==0){
                    GameState.getInstance().getSettings().setPenaltyValue(5);
                    GameState.getInstance().getSettings().setPenaltyType(0);
                }else{
                    // Type 1 stores seconds (progress 3 gives 15 s); type 2 stores the progress as
                    // points unchanged.
                    if (timeMode) {
                        GameState.getInstance().getSettings().setPenaltyType(1);
                        GameState.getInstance().getSettings().setPenaltyValue(value * 5);
                        // time penalty is 5,10,15,20,25,30 sec
                    } else {
                        GameState.getInstance().getSettings().setPenaltyType(2);
                        GameState.getInstance().getSettings().setPenaltyValue(value);
                        // points from 1 to 9 (value here is same)
                    }
                }
                updatePenaltyViews(value); // updating penalty textView
                break;
            case 3:    // paso
                // Progress 10 is stored as -1, the unlimited-passes value that loadSettings maps
                // back to 10.
                if(value<10)
                    GameState.getInstance().getSettings().setPasoCount(value);
                else
                    GameState.getInstance().getSettings().setPasoCount(-1);
                updatePasoViews(value);
                break;
        }
    }

    /**
     * setMax runs before setProgress, so a saved value such as 8 is not clamped by the time-mode
     * maximum of 6.
     */
    private void selectPointsMode() {
        pointsRadio.setChecked(true);
        penaltySeekBar.setMax(9);
        timeMode = false;
        penaltySeekBar.setProgress(savedPointsValue);

        // The first selection comes from loadSettings, which only mirrors stored values, so it
        // updates the views without writing them back.
        if (firstModeSelection){
            firstModeSelection = false;
            updatePenaltyViews(savedPointsValue);
            return;
        }

        // A user switch writes the remembered points value as the new penalty, type 2.
        applySetting(2,savedPointsValue);
    }

    private void selectTimeMode() {
        timeRadio.setChecked(true);
        penaltySeekBar.setMax(6);
        timeMode = true;
        // Seconds to steps: a saved 10 seconds becomes progress 2.
        penaltySeekBar.setProgress(savedTimeValue/5);
        if (firstModeSelection){
            firstModeSelection = false;
            updatePenaltyViews(savedTimeValue/5);
            return;
        }

        // A user switch writes the remembered time penalty as type 1.
        applySetting(2, savedTimeValue/5);
    }

    /**
     * Runs before the listeners exist, so the setProgress and setChecked calls here only move the
     * controls.
     */
    private void loadSettings() {
        // loading settings
        int rawSeconds = (int)GameState.getInstance().getSettings().getTimeLimit() / 1000;
        if (rawSeconds < 30) rawSeconds = 30;
        gyrosSeekBar.setProgress(rawSeconds/30);
        gyroiSeekBar.setProgress(GameState.getInstance().getSettings().getRounds());
        pasoSeekBar.setProgress(GameState.getInstance().getSettings().getPasoCount());
        // An unlimited count of -1 is shown at the seek bar's last step, 10.
        if (GameState.getInstance().getSettings().getPasoCount() == -1) {
            pasoSeekBar.setProgress(10);
        }
        if(!GameState.getInstance().getSettings().isIxosEnabled())
            ixosLayout.setBackground(getResources().getDrawable(R.drawable.option_set_layout_bg_disabled, null));

        // Set before setupListeners, so loading an unready state neither opens the ad dialog nor
        // writes the flag.
        adsSwitch.setChecked(GameState.getInstance().isReady());

        if(!GameState.getInstance().isReady()){
            adsLayout.setBackground(getResources().getDrawable(R.drawable.option_set_layout_bg_disabled, null));
        }

        ixosSwitch.setChecked(GameState.getInstance().getSettings().isIxosEnabled());

        // The mode comes from the settings alone: a check restored after a rotation would fire the
        // mode listener and turn an off penalty on.
        modeGroup.setSaveFromParentEnabled(false);
        // Types 1 and 2 restore their mode and remembered value; type 0 (off) checks no radio
        // button and shows the disabled penalty look.
        switch(GameState.getInstance().getSettings().getPenaltyType()){
            case 1:
                savedTimeValue = GameState.getInstance().getSettings().getPenaltyValue();
                selectTimeMode();
                break;
            case 2:
                savedPointsValue = GameState.getInstance().getSettings().getPenaltyValue();
                selectPointsMode();
                break;
            default:
                updatePenaltyViews(0);
                // No first selection will come from loading, so the next mode change must be
                // written.
                firstModeSelection = false; // no mode to select: the user's first choice is applied
                break;
        }
        // The labels read the final seek bar positions after all setProgress calls above.
        updateBombText(gyrosSeekBar.getProgress());
        updateGyroiText(gyroiSeekBar.getProgress());
        updatePasoViews(pasoSeekBar.getProgress());
    }

    //notifies user of change in value using textViews
    private void updateGyroiText(int progress){
        gyroiText.setText(String.valueOf(progress));
    }
    private void updateBombText(int progress){
        // Shows seconds: progress 4 is shown as 120.
        bombText.setText(String.valueOf(progress *30));
    }

    private void updatePasoViews(int progress){
        // Three states: 1 to 9 shows the number, 10 shows infinity with a note, and 0 shows the
        // disabled look.
        if(progress>0){
            // The enabled background and thumb are restored only on the change away from 0.
            if(pasoDisabled){
                pasoLayout.setBackground(getResources().getDrawable(R.drawable.option_set_layout_bg, null));
                pasoSeekBar.setThumb(getResources().getDrawable(R.drawable.seekbar_thumbs, null));
            }
            pasoDisabled = false;
            if(progress<10){
                pasoText.setText(String.valueOf(progress));
                if(pasoDisabledText.getVisibility()==View.VISIBLE)
                    pasoDisabledText.setVisibility(View.GONE);
            }else{
                pasoText.setText(getResources().getString(R.string.infinity));
                pasoDisabledText.setVisibility(View.VISIBLE);
                // The same note view serves the infinity note (black) and the disabled label
                // (white), so both its colour and its text are set each time.
                pasoDisabledText.setTextColor(getResources().getColor(R.color.black));
                pasoDisabledText.setText(getResources().getString(R.string.paso_infinite));
            }
            return;
        }
        pasoText.setText("0");
        pasoDisabled =true;
        pasoDisabledText.setTextColor(getResources().getColor(R.color.white));
        pasoDisabledText.setText(getResources().getString(R.string.penalty_disabled));
        pasoDisabledText.setVisibility(View.VISIBLE);
        pasoLayout.setBackground(getResources().getDrawable(R.drawable.option_set_layout_bg_disabled, null));
        pasoSeekBar.setThumb(getResources().getDrawable(R.drawable.seekbar_thumbs_disabled, null));
    }
// text and disabled look when the penalty is off
    private void updatePenaltyViews(int progress){
        // Progress 0 sets the disabled look whatever the mode.
        if(progress==0){
            penaltyText.setText("0");
            penaltyDisabled = true;
            penaltyDisabledText.setVisibility(View.VISIBLE);
            penaltyLayout.setBackground(getResources().getDrawable(R.drawable.option_set_layout_bg_disabled, null));
            penaltySeekBar.setThumb(getResources().getDrawable(R.drawable.seekbar_thumbs_disabled, null));
            return;
        }
        String txt;
        // Type 1 shows seconds with a trailing quote (progress 3 gives -15"); any other type is
        // written back to the settings as type 2 with the progress as value, so this is not only a
        // view update.
        if(GameState.getInstance().getSettings().getPenaltyType()==1){
            txt = String.valueOf(progress *5);
            penaltyText.setText(String.format("-%s\"", txt));
            // Remembered so that switching back to time mode restores this penalty.
            savedTimeValue = progress *5;
        }else {
            GameState.getInstance().getSettings().setPenaltyType(2);
            GameState.getInstance().getSettings().setPenaltyValue(progress);
            txt = String.valueOf(progress);
            penaltyText.setText(String.format("-%s", txt));
            savedPointsValue = progress;
        }
        // The enabled look is restored only when moving from 0 to a value.
        if(penaltyDisabled){
            penaltyDisabled = false;
            penaltyDisabledText.setVisibility(View.GONE);
            penaltyLayout.setBackground(getResources().getDrawable(R.drawable.option_set_layout_bg, null));
            penaltySeekBar.setThumb(getResources().getDrawable(R.drawable.seekbar_thumbs, null));
        }
    }

    /**
     * Must run before loadSettings and setupListeners, which use every field set here.
     */
    private void bindViews(View rootView) {
        gyrosSeekBar = rootView.findViewById(R.id.gyros_seekbar);
        penaltySeekBar = rootView.findViewById(R.id.tv_penalty_seekbar);
        gyroiSeekBar = rootView.findViewById(R.id.tv_gyroi_seekbar);
        pasoSeekBar = rootView.findViewById(R.id.tv_paso_seekbar);

        bombText = rootView.findViewById(R.id.bomb_tv);
        penaltyText= rootView.findViewById(R.id.penalty_tv);
        penaltyDisabledText= rootView.findViewById(R.id.disabled_tv);
        pasoDisabledText= rootView.findViewById(R.id.paso_disabled_tv);
        gyroiText= rootView.findViewById(R.id.gyroi_textview_show);
        pasoText= rootView.findViewById(R.id.paso_textview_show);

        ixosSwitch = rootView.findViewById(R.id.ixos_switch);
        adsSwitch = rootView.findViewById(R.id.adsSwitch);

        penaltyLayout = rootView.findViewById(R.id.penalty_layout);
        pasoLayout = rootView.findViewById(R.id.paso_layout);
        ixosLayout = rootView.findViewById(R.id.ixos_layout);
        adsLayout = rootView.findViewById(R.id.ads_layout);

        modeGroup = rootView.findViewById(R.id.radiogroup);
        pointsRadio = rootView.findViewById(R.id.radiopoints);
        timeRadio = rootView.findViewById(R.id.radiotime);
    }

    // refreshes the ads option from the state of MainActivity
    public void updateAdsLayout(boolean adShown){
        // The background follows the argument, while the switch state and the GameState ready flag
        // both come from MainActivity.adShown. Because the ads listener is attached by now,
        // setChecked also runs that listener whenever the checked state changes.
        if(adShown){
            adsLayout.setBackground(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.option_set_layout_bg_disabled, null));
        }else{
            adsLayout.setBackground(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.option_set_layout_bg, null));
        }
        adsSwitch.setChecked(((MainActivity)requireActivity()).adShown);
        GameState.getInstance().setReady(((MainActivity)requireActivity()).adShown);
    }

    public static String getDatabaseTag() {
        // A constant label with a space on each side.
        return " DATABASE ";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.hfhjm, container, false);

        // The order is required: views must be bound before loading, and listeners are attached
        // last so loading does not count as user input.
        bindViews(rootView);
        loadSettings();
        setupListeners();

        return rootView;
    }
}
