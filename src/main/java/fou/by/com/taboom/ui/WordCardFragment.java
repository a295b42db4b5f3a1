/*
 * Shows a word card (main word, creator and five words, without points) in the same layout the
 * rotating card uses, and can play a caller-supplied animation. onCreateView binds the views and
 * fills the difficulty background table, so showWord and restartAnimation are only usable once the
 * view exists. The caller owns the Animation and may restart it on the card alone through
 * restartAnimation.
 */
package fou.by.com.taboom.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fou.by.com.taboom.R;
import fou.by.com.taboom.game.Card;

/*
Draws a word card; the background depends on the card's difficulty (bg ids inside backgroundResIds array)
 */
public class WordCardFragment extends Fragment {

    private LinearLayout cardLayout;
    private RelativeLayout mainWordLayout; // main view (main centre of card)
    private TextView mainWordText;      // 'root word' textView
    private final TextView[] wordTexts = new TextView[5]; // '5 words to describe' TextViews
    private int[] backgroundResIds;     // resources for backgrounds
    private TextView creatorText; // name under main textview

    /**
     * @param card filled card
     * @param animation anim to run (null if no)
     */
    public void showWord(Card card, Animation animation) {
        // A null card changes nothing, and the animation is not started.
        if (card == null) return;

        boolean hasAnim = animation != null;
        if (hasAnim)
            cardLayout.startAnimation(animation); // starts anim

        mainWordText.setText(card.getMain());
        creatorText.setText(card.getCreator());
        // A difficulty outside 1 to 3 throws ArrayIndexOutOfBoundsException.
        mainWordLayout.setBackgroundResource(backgroundResIds[card.getDiff()-1]); //diff is 1 - easy 2 - medium 3 - hard
        for (int i = 0; i < 5; i++) {
            if (wordTexts[i] != null) {
                // A card needs at least five words; a word view missing from the layout is
                // skipped.
                wordTexts[i].setText(card.getWords()[i]);
                if (hasAnim) wordTexts[i].startAnimation(animation);
            }
        }
    }

    public void restartAnimation(Animation anim) {
        // Cancelling first restarts the card from the animation's start; only the card layout runs
        // it, not the word views, and anim must not be null.
        anim.cancel();
        cardLayout.startAnimation(anim);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.hfhcg, container, false);

        mainWordLayout = rootView.findViewById(R.id.main_word_layout);
        cardLayout = rootView.findViewById(R.id.card_layout);
        // initializing views
        mainWordText = rootView.findViewById(R.id.main_word);
        creatorText = rootView.findViewById(R.id.creator);

        wordTexts[0] = rootView.findViewById(R.id.word1);
        wordTexts[1] = rootView.findViewById(R.id.word2);
        wordTexts[2] = rootView.findViewById(R.id.word3);
        wordTexts[3] = rootView.findViewById(R.id.word4);
        wordTexts[4] = rootView.findViewById(R.id.word5);

        // Index order matches difficulty minus one, as in showWord.
        backgroundResIds = new int[3]; //ids of background drawables
        backgroundResIds[0] = R.drawable.word_main_easy_bg;
        backgroundResIds[1] = R.drawable.word_main_normal_bg;
        backgroundResIds[2] = R.drawable.word_main_hard_bg;

        return rootView;
    }
}
