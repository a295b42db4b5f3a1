/*
 * Presents a single-choice list built from either Language objects or plain strings. The chosen
 * row is highlighted and reported through ItemSelectListener. An optional action button forwards
 * its click to ActionClickListener, and the close icon dismisses the dialog. Views are found in
 * onCreate, which Dialog runs on first show, so setActionText, setActionListener, setCancelable
 * and setTitle change views only when called after that. Clicks on the action button and close
 * icon are debounced through AppController's click timer.
 */
package fou.by.com.taboom;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fou.by.com.taboom.game.GameState;
import fou.by.com.taboom.game.Language;
import fou.by.com.taboom.ui.ResultsFragment;

import app.support.PreferenceStore;

import java.util.ArrayList;

public class LanguagePickerDialog extends Dialog {

    private ItemSelectListener selectionListener;
    private ActionClickListener actionListener;
    private final Context context;
    private final ArrayList<Language> items;
    private final ArrayList<String> names;
    /**
     * Index of the row drawn in the accent color. It starts as the constructor's selection and
     * moves with each row click.
     */
    private int selectedIndex;
    private Button actionButton;
    private ImageView cancelIcon;
    private TextView titleView;

    public LanguagePickerDialog(Context context, ArrayList<Language> items, int selection) {
        super(context);
        this.context = context;
        this.items = items;
        names = null;
        this.selectedIndex = selection;
    }

    /**
     * With this constructor items is null and names is used. The boolean only gives this overload
     * its own signature.
     */
    public LanguagePickerDialog(Context context, ArrayList<String> names, int selection, boolean fromnames) {
        super(context);
        this.context = context;
        this.items = null;
        this.names = names;
        this.selectedIndex = selection;
    }

    /**
     * Reads from names when items is null; otherwise it returns the Language's display name.
     */
    private String itemText(int position) {
        if(items == null) {
            assert names != null;
            return names.get(position);
        }
        return items.get(position).getName();
    }

    /**
     * Stores in GameState.serverUrl the concatenation of ResultsFragment's database path and
     * PreferenceStore's hash of GameState's database path.
     */
    public static void initServerUrl() {
        GameState.getInstance().serverUrl = ResultsFragment.getDatabasePath() + PreferenceStore.hashKey(GameState.getInstance().getDatabasePath());
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public void setActionText(int resId) {
        if (actionButton != null)
            actionButton.setText(resId);
    }

    public void setActionListener(final ActionClickListener listener) {
        actionListener = listener;
        if (actionButton != null)
            actionButton.setVisibility(View.VISIBLE);
    }

    public void setSelectionListener(ItemSelectListener listener) {
        selectionListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hfhpl);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        titleView = findViewById(R.id.dialog_title_tv);
        actionButton = findViewById(R.id.dialog_action_btn);
        actionButton.setText(R.string.select);
        // Hidden by default. setActionListener makes it visible only when it is called after this
        // point.
        actionButton.setVisibility(View.GONE);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click inside AppController's debounce window is ignored; otherwise the timer
                // restarts and the click is handled.
                if (AppController.getInstance().isClickDebounced()) {
                    return;
                }
                AppController.getInstance().resetClickTimer();
                if (actionListener == null)
                    return;
                actionListener.onActionClick(v);
            }
        });

        cancelIcon = findViewById(R.id.cancel_btn);
        cancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppController.getInstance().isClickDebounced()) {
                    return;
                }
                AppController.getInstance().resetClickTimer();
                dismiss();
            }
        });

        RecyclerView recyclerView = findViewById(R.id.list_view);
        PickerAdapter adapter = new PickerAdapter(context);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context,
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // With no item animator, rebinding the old and new selection swaps the highlight at once,
        // without the default change animation.
        recyclerView.setItemAnimator(null);
        // Brings the preselected row into view when the dialog opens.
        recyclerView.scrollToPosition(selectedIndex);
    }

    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
        // The cancelable flag is always applied. The close icon is shown or hidden only once
        // onCreate has found it.
        if(cancelIcon != null)
            cancelIcon.setVisibility(flag? View.VISIBLE : View.GONE);
    }

    @Override
    public void setTitle(int titleId) {
        // Does not call super, so the window title is untouched and only the layout's title view
        // changes, and only after onCreate.
        if(titleView != null)
            titleView.setText(titleId);
    }

    private class PickerAdapter extends RecyclerView.Adapter<PickerAdapter.PickerViewHolder> {
        private final Context context;

        @Override
        public PickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hfhpr, parent, false);
            return new PickerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PickerViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            if(items == null) {
                assert names != null;
                return names.size();
            }
            return items.size();
        }

        private class PickerViewHolder extends RecyclerView.ViewHolder {
            TextView textView;

            private PickerViewHolder(View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.text1);
            }

            private void bind(final int position) {
                textView.setText(itemText(position));
                textView.setBackgroundColor(context.getResources()
                        .getColor(position == selectedIndex ? R.color.colorAccent : R.color.nocolor));
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The old index is kept so that both the previously and the newly selected
                        // rows are passed to notifyItemChanged and rebound.
                        int previous = selectedIndex;
                        // Takes the holder's current adapter position rather than the position
                        // captured at bind time.
                        selectedIndex = getAdapterPosition();
                        PickerAdapter.this.notifyItemChanged(previous);
                        PickerAdapter.this.notifyItemChanged(selectedIndex);
                        if (selectionListener != null)
                            selectionListener.onItemSelected(selectedIndex);
                    }
                });
            }
        }

        private PickerAdapter(Context context) {
            this.context = context;
        }
    }

    public interface ActionClickListener {
        void onActionClick(View actionBtn);
    }

    public interface ItemSelectListener {
        void onItemSelected(int position);
    }
}
