/*
 * Shows the languages that have card updates, lets the user start one download at a time through
 * LangSelectListener, and removes each row once the caller reports that it is finished. The caller
 * passes the language list and the codes that get a badge. onCreate builds the adapter and list,
 * so onLangDownloaded must only be called after the dialog has been shown. When a download
 * finishes, the row is first rebound to show the updated icon. After a short delay the row is
 * removed, and the dialog closes when no rows remain.
 */
package fou.by.com.taboom;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fou.by.com.taboom.game.Language;

import java.util.ArrayList;

public class CardUpdateDialog extends Dialog {

    private LangSelectListener listener;
    private final Context context;
    private final ArrayList<Language> languages;
    private RecyclerView recyclerView;
    private LangAdapter adapter;
    /**
     * Holds the code of the most recently finished language. bind shows the updated icon instead
     * of the download icon for the row with this code.
     */
    private String updatedLang = "";
    /**
     * Blocks further download clicks while one is running. A row click sets it, and only the
     * delayed step in onLangDownloaded clears it.
     */
    private boolean downloading = false;
    private final ArrayList<String> downloadedLangs;

    public CardUpdateDialog(Context context, ArrayList<Language> languages, ArrayList<String> downloadedLangs) {
        super(context);
        this.context = context;
        this.languages = languages;
        this.downloadedLangs = downloadedLangs;
    }

    /**
     * Returns 0 when no language has the code, so in that case the first row is the one rebound
     * and later removed.
     */
    private int indexOfLang(String code){
        for(int i = 0; i < languages.size(); i++){
            if(languages.get(i).getWeb().equals(code)){
                return i;
            }
        }
        return 0;
    }

    public void onLangDownloaded(final String code){
        updatedLang = code;
        final int index = indexOfLang(code);
        adapter.notifyItemChanged(index);
        // The 600 ms pause keeps the updated icon visible for a moment before the row disappears.
        final int delay = 600;
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                downloading = false;
                languages.remove(index);
                adapter.notifyItemRemoved(index);
                // Rebinds every row from the removed index onward, because each row's click
                // handler captured its old position. For example, with three rows and index 1
                // removed, the former row 2 becomes position 1 and gets a handler for that
                // position.
                adapter.notifyItemRangeChanged(index, languages.size());
                if(languages.size() == 0){
                    dismiss();
                }
            }
        }, delay);
    }

    public void setListener(LangSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hfhpl);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        ((TextView)findViewById(R.id.dialog_title_tv)).setText(R.string.card_updates);

        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppController.getInstance().isClickDebounced()) {
                    return;
                }
                AppController.getInstance().resetClickTimer();
                dismiss();
            }
        });

        recyclerView = findViewById(R.id.list_view);

        adapter = new LangAdapter();

        LinearLayoutManager layoutManager = new LinearLayoutManager(context,
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    private class LangAdapter extends RecyclerView.Adapter<LangAdapter.LangViewHolder> {

        private class LangViewHolder extends RecyclerView.ViewHolder{
            private final TextView langText;
            private final ImageView downloadIcon;
            private final ImageView updatedIcon;
            private final ImageView newBadge;

            public void bind(final int position) {
                langText.setText(languages.get(position).getName());
                // The new badge shows only for codes contained in downloadedLangs.
                newBadge.setVisibility(downloadedLangs.contains(languages.get(position).getWeb())? View.VISIBLE : View.GONE);
                boolean updated = updatedLang.equals(languages.get(position).getWeb());
                downloadIcon.setVisibility(updated? View.GONE : View.VISIBLE);
                updatedIcon.setVisibility(updated? View.VISIBLE : View.GONE);
                // An updated row gets no new click handler, so its hidden download icon is not
                // wired up again for that position.
                if(updated)
                    return;

                downloadIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The size check ignores a click on a position that a removal has already
                        // pushed past the end of the list.
                        if(!downloading && position < languages.size() && listener != null){
                            downloading = true;
                            listener.onLangSelected(languages.get(position).getWeb());
                        }
                    }
                });
            }


            private LangViewHolder(View view) {
                super(view);
                langText = view.findViewById(R.id.tv_lang);
                newBadge = view.findViewById(R.id.newTv);
                updatedIcon = view.findViewById(R.id.updated_img);
                downloadIcon = view.findViewById(R.id.download_img);
            }
        }

        @Override
        public int getItemCount() {
            return  languages == null? 0 : languages.size();
        }

        @Override
        public void onBindViewHolder(LangViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public LangViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hfhggd, parent, false);
            return new LangViewHolder(view);
        }

    }

    public interface LangSelectListener{
        void onLangSelected(String code);
    }

}
