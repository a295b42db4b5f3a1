/*
 * Binds a list of played cards into review rows showing the main word, five taboo words, points,
 * creator, a difficulty background, and a result icon chosen from the card's points value. Each
 * row's report link is debounced. If no tokens are left, it asks the host activity to show its ad
 * prompt. Otherwise it opens a reason picker whose confirm button starts ReportActivity with the
 * reason text, the word id and the reason index. The picker and the confirm handler communicate
 * only through the reasonIndex field.
 */
package fou.by.com.taboom;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fou.by.com.taboom.game.Card;
import fou.by.com.taboom.game.Tokens;

import java.util.ArrayList;
import java.util.Arrays;

public class CardAdapter extends RecyclerView.Adapter<CardAdapter.CardViewHolder> {

    private final ArrayList<Card> cards;
    private final Context context;
    /**
     * Difficulty backgrounds indexed by getDiff() - 1: 1 is easy, 2 normal, 3 hard.
     */
    private final int[] backgrounds;
    /**
     * Report reason chosen in the dialog. It is shared by all rows and reset to 0 when a dialog
     * opens and once a report activity is started.
     */
    private int reasonIndex = 0;

    /**
     * The context must be a TeamStatsActivity, because the report click casts it to show the ad
     * prompt.
     */
    CardAdapter(Context context, ArrayList<Card> cards) {
        this.context = context;
        this.cards = cards;
        backgrounds = new int[3];
        backgrounds[0] = R.drawable.word_main_easy_bg;
        backgrounds[1] = R.drawable.word_main_normal_bg;
        backgrounds[2] = R.drawable.word_main_hard_bg;
    }

    /**
     * Caches the row's views once; wordViews holds word1 to word5 in order.
     */
    public static class CardViewHolder extends RecyclerView.ViewHolder {

        private final ImageView cardImage;
        private final RelativeLayout mainWordLayout;
        protected LinearLayout cardLayout;
        protected TextView[] wordViews = new TextView[5];
        private final TextView mainWordView;
        private final TextView pointsView;
        private final TextView creatorView;
        private final TextView reportView;

        private CardViewHolder(View view) {
            super(view);
            cardImage = view.findViewById(R.id.card_imageview);
            mainWordLayout = view.findViewById(R.id.main_word_l);
            cardLayout = view.findViewById(R.id.card_layout);
            reportView = view.findViewById(R.id.report_tv);
            creatorView = view.findViewById(R.id.creator);
            pointsView = view.findViewById(R.id.points_tv);
            mainWordView = view.findViewById(R.id.main_word);
            wordViews[0] = view.findViewById(R.id.word1);
            wordViews[1] = view.findViewById(R.id.word2);
            wordViews[2] = view.findViewById(R.id.word3);
            wordViews[3] = view.findViewById(R.id.word4);
            wordViews[4] = view.findViewById(R.id.word5);
        }
    }

    /**
     * Reads reasonIndex when called, so the confirm handler must call it before resetting the
     * index.
     */
    private void openReportActivity(Context context, Card card, String action) {
        Intent intent = new Intent(context, ReportActivity.class);
        intent.putExtra("action", action);
        intent.putExtra("wordid", card.getId());
        intent.putExtra("actionid", reasonIndex);
        context.startActivity(intent);
    }

    private void showReportDialog(final Context context, final Card card) {
        ArrayList<String> options = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.report_reasons)));
        // Item 0 is preselected, so reasonIndex starts again from 0. Confirming without touching
        // the list reports the first reason, even after a dialog closed without confirming.
        reasonIndex = 0;
        LanguagePickerDialog dialog = new LanguagePickerDialog(context, options, 0, false);
        dialog.show();
        dialog.setTitle(R.string.report_card_reason);
        dialog.setSelectionListener(new LanguagePickerDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                reasonIndex = position;
            }
        });

        dialog.setActionListener(new LanguagePickerDialog.ActionClickListener() {
            @Override
            public void onActionClick(View v) {
                dialog.dismiss();
                // The reason text is looked up again from resources by index and sent as the
                // action extra, while the index itself goes in actionid.
                String reason = context.getResources().getStringArray(R.array.report_reasons)[reasonIndex];
                openReportActivity(context, card, reason);
                reasonIndex = 0;
            }
        });
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hfhvrd, null);
        return new CardViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    @Override
    public void onBindViewHolder(final CardViewHolder holder, int position) {

        // tabooWords needs at least five entries and getDiff() must be 1 to 3, or the lookups
        // below throw.
        final Card card = cards.get(position);
        String[] tabooWords = card.getWords();

        holder.mainWordView.setText(card.getMain());
        holder.wordViews[0].setText(tabooWords[0]);
        holder.wordViews[1].setText(tabooWords[1]);
        holder.wordViews[2].setText(tabooWords[2]);
        holder.wordViews[3].setText(tabooWords[3]);
        holder.wordViews[4].setText(tabooWords[4]);
        holder.pointsView.setText(String.valueOf(card.getPointsForDiff()));
        holder.creatorView.setText(card.getCreator());
        holder.mainWordLayout.setBackground(context.getResources().getDrawable(backgrounds[card.getDiff() - 1]));
        // The points value picks the look: 1 gets the found background and positive icon, 2 and 3
        // the lost background with the negative or paso icon, and any other value the lost
        // background with the exp icon.
        switch (card.getPoints()) {
            case 3:
                holder.cardLayout.setBackground(context.getResources().getDrawable(R.drawable.card_review_lost_bg));
                holder.cardImage.setImageDrawable(context.getResources().getDrawable(R.drawable.paso_game_round_small));
                break;
            case 2:
                holder.cardLayout.setBackground(context.getResources().getDrawable(R.drawable.card_review_lost_bg));
                holder.cardImage.setImageDrawable(context.getResources().getDrawable(R.drawable.negative_round_small));
                break;
            case 1:
                holder.cardLayout.setBackground(context.getResources().getDrawable(R.drawable.card_review_found_bg));
                holder.cardImage.setImageDrawable(context.getResources().getDrawable(R.drawable.positive_round_small));
                break;
            default:
                holder.cardLayout.setBackground(context.getResources().getDrawable(R.drawable.card_review_lost_bg));
                holder.cardImage.setImageDrawable(context.getResources().getDrawable(R.drawable.exp));
                break;
        }

        // A new listener is set on every bind, so a recycled row reports the card that is bound to
        // it now.
        holder.reportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(AppController.getInstance().isClickDebounced())
                    return;
                AppController.getInstance().resetClickTimer();

                // Reporting needs a token; without one, the host activity shows its ad prompt and
                // no dialog opens.
                if (!Tokens.getInstance().hasTokens()) {
                    ((TeamStatsActivity)context).showAdPrompt();
                    return;
                }
                showReportDialog(context, card);
            }
        });
    }
}
