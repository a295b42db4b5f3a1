/*
 * Edits the list of teams kept in the GameState settings, with one input row per team and between
 * 2 and 9 teams. Rows are built from the settings, and each row's view id holds its team index.
 * Adding or removing a team always works on the last one and changes the rows, teamInputs and the
 * settings together, so index i points to the same team in all three. Names reach the settings
 * through a TextWatcher that the shared focus listener adds the first time a field gets focus; it
 * finds the team index through the view ids.
 */
package fou.by.com.taboom.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import fou.by.com.taboom.AppController;
import fou.by.com.taboom.MainActivity;
import fou.by.com.taboom.R;
import fou.by.com.taboom.game.GameState;

import java.util.ArrayList;
import java.util.Objects;

public class TeamsFragment extends Fragment {
    private LinearLayout teamsLayout;
    private Button addTeamButton;
    private Button removeTeamButton;
    private ScrollView teamsScrollView;
    /**
     * One entry per row, in the same order as teamsLayout's children and the settings team list.
     */
    private ArrayList<TextInputLayout> teamInputs;

    // Logical handler for when focus changes on each team edit view
    private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(final View view, final boolean hasFocus) {
            if (!hasFocus)
                return;

            try {
                // The team index is the id of the row three parents up, set by createTeamView;
                // this depends on how the row layout nests the field.
                final int index = ((View) view.getParent().getParent()
                        .getParent()).getId();
                final TextInputEditText editText = (TextInputEditText) view;
                // Focusing a field moves the cursor to the end of its text.
                editText.setSelection(Objects.requireNonNull(editText.getText())
                        .toString().length());
                // One watcher a field: a later focus finds the field tagged and adds no other.
                if (editText.getTag() != null)
                    return;
                // The tag marks that a watcher was added and stores the index it captured.
                editText.setTag(index);
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Do nothing with these 2 events
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Edits are ignored while the team list or this team's entry is null.
                        if (GameState.getInstance().getSettings().getTeams() == null
                                || GameState.getInstance().getSettings().getTeams().get(index) == null)
                            return;

                        final String input = s.toString().trim();
                        // Blank or whitespace-only input gives the team its hint as its name, for
                        // example the row at index 2 gets the hint ending in " 3".
                        if (TextUtils.isEmpty(input)) {
                            final TextInputLayout layout = (TextInputLayout)
                                    view.getParent().getParent();
                            GameState.getInstance().getSettings().getTeams().get(index)
                                    .setName(Objects.requireNonNull(layout.getHint()).toString());
                            return;
                        }

                        GameState.getInstance().getSettings().getTeams().get(index).setName(input);
                    }
                });
            } catch (Exception e) {
                // Any failure while setting up is printed, and focus goes on without a watcher.
                e.printStackTrace();
            }
        }
    };
    
    // Function to create a view containing team's basic info
    private View createTeamView(int index, String name) {
        // Hints number teams from 1, so index 0 shows as 1.
        final String hintName = Objects.requireNonNull(getContext()).getResources().getString(R.string.omada)
                + " " + (index + 1);
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        final View view = inflater.inflate(R.layout.hfhvvd, teamsLayout, false);
        // The focus listener reads this id back as the team index.
        view.setId(index);
        // Rows share their fields' ids and are rebuilt from the settings, so they save no state.
        view.setSaveFromParentEnabled(false);

        TextInputLayout layout = view.findViewById(R.id.text_input_layout);
        layout.setHint(hintName);
        view.findViewById(R.id.text_input_editext).setOnFocusChangeListener(focusListener);

        // The watcher is added only on focus, so filling the name here does not write it back to
        // the settings.
        Objects.requireNonNull(layout.getEditText()).setText(name);
        teamInputs.add(layout);

        return view;
    }

    private void refreshActivity() {
        // Does nothing unless getActivity() is a MainActivity.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).updatePercentage();
        }
    }

    private void hideKeyboard(View currentView) {
        // Hide keyboard if visible
        InputMethodManager imm = (InputMethodManager) AppController.getInstance()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null) {
            imm.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
        }
    }

    private void setupButtons() {
        addTeamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppController.getInstance().resetClickTimer();
                hideKeyboard(v);
                // The new team's index is the current row count and its default name is "Team "
                // with index + 1; it is added to the rows, teamInputs and the settings.
                final int index = teamInputs.size();
                final String teamName = "Team " + (index + 1);
                teamsLayout.addView(createTeamView(index, teamName));
                GameState.getInstance().getSettings().addTeam(teamName);

                // Posted so the scroll and focus run after the new row has been laid out; focus
                // goes to the last row.
                teamsScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        teamsScrollView.fullScroll(View.FOCUS_DOWN);
                        teamsLayout.getChildAt(teamsLayout
                                .getChildCount() - 1).requestFocus();
                    }
                });

                // Removal is allowed again once more than two teams exist.
                if (teamInputs.size() > 2 && !removeTeamButton.isEnabled())
                    removeTeamButton.setEnabled(true);

                // Nine teams is the limit, so add is disabled on reaching it.
                if (teamInputs.size() == 9) {
                    addTeamButton.setEnabled(false);
                }

                refreshActivity();
            }
        });

        removeTeamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppController.getInstance().resetClickTimer();
                hideKeyboard(v);
                // Checked before removing: going from 3 to 2 teams leaves remove disabled.
                if (teamInputs.size() == 3) {
                    removeTeamButton.setEnabled(false);
                }

                if (teamInputs.size() > 2) {
                    try {
                        // The last team goes from the rows, teamInputs and the settings at the
                        // same index, and its focus listener is detached.
                        final int index = teamInputs.size() - 1;
                        teamsLayout.removeViewAt(index);
                        teamsLayout.requestFocus();

                        Objects.requireNonNull(teamInputs.get(index).getEditText())
                                .setOnFocusChangeListener(null);
                        teamInputs.remove(index);
                        GameState.getInstance().getSettings().getTeams().remove(index);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Below nine teams add is enabled again.
                if (teamInputs.size() < 9) {
                    addTeamButton.setEnabled(true);
                }

                refreshActivity();
            }
        });
    }

    private void restoreTeams() {
        // Clearing the list and the rows first lets this run again, from onCreateView and on
        // restore, without duplicating rows.
        teamInputs = new ArrayList<>();
        teamsLayout.removeAllViews();

        for (int i = 0; i < GameState.getInstance().getSettings().getTeams().size(); i++) {
            final String loadedName = GameState.getInstance().getSettings().getTeams().get(i).getName();
            final View teamView = createTeamView(i, loadedName);
            teamsLayout.addView(teamView);
        }

        // With exactly 2 teams, remove starts disabled, and with 9 add does.
        if (teamInputs.size() == 2)
            removeTeamButton.setEnabled(false);
        if (teamInputs.size() == 9)
            addTeamButton.setEnabled(false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On restore from a saved state the rows are rebuilt from the settings once more.
        if (savedInstanceState != null)
            restoreTeams();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View fragmentView = inflater.inflate(R.layout.hfhjc, container, false);
        teamsLayout = fragmentView.findViewById(R.id.omades_layout);
        addTeamButton = fragmentView.findViewById(R.id.button_pos);
        removeTeamButton = fragmentView.findViewById(R.id.button_neg);
        teamsScrollView = fragmentView.findViewById(R.id.scrollView);
        // Rows are built before the buttons get their listeners; restoreTeams may disable a
        // button, which setupButtons leaves as it is.
        restoreTeams();
        setupButtons();

        return fragmentView;
    }
}
