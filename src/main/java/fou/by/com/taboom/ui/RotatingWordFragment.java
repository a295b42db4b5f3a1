/*
 * Shows one card in an inflated layout (main word, creator, five words and an optional points
 * value) and flips it in or out with rotation animations. onCreateView binds the views, builds the
 * background table and creates both animations sized from the screen. It then shows the card
 * passed under the argument "word", without animation. A caller rotates the current card out with
 * hideCard, then calls showWord with a listener to rotate the next card in; the listeners are how
 * the caller chains these steps.
 */
package fou.by.com.taboom.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fou.by.com.taboom.R;
import fou.by.com.taboom.game.Card;
import fou.by.com.taboom.game.GameState;

public class RotatingWordFragment extends Fragment {

    private LinearLayout cardLayout; // layout of card
    private TextView pointsText; // points of the card
    private TextView mainWordText; // "root" word in center
    /**
     * Fixed five slots; showWord reads indices 0 to 4 of card.getWords(), so a shown card needs at
     * least five words.
     */
    private final TextView[] wordTexts = new TextView[5]; // 5 popups
    /**
     * Indexed by difficulty minus one: diff 1 picks index 0 (easy), diff 3 picks index 2 (hard).
     */
    private int[] backgroundResIds; // ids of backgrounds for each difficulty
    private RelativeLayout mainWordLayout; // the circle
    private TextView creatorText; // name under main word in circle
    private RotateAnimation showAnimation; // showing anim
    private RotateAnimation hideAnimation;

    /**
     * @param listener listener to be switch on to next card with anim
     */
    public void hideCard(final Animation.AnimationListener listener) {
        if (listener != null) { // if without listener, no need for animation
            // Cancelling first makes a hide that is still running start again from 0 degrees
            // instead of being ignored.
            hideAnimation.cancel();
            cardLayout.startAnimation(hideAnimation); // this anim rotates from 0 to -90deg
            // The same hideAnimation instance is reused for every card, so this replaces the
            // listener set by the previous hide.
            hideAnimation.setAnimationListener(listener);
        }
    }

    /**
     * show animation, card flipping
     * @param card to show
     * @param listener reacts on anim end
     */
    public void showWord(Card card, Animation.AnimationListener listener) {
        // A null card leaves the views and any running animation unchanged.
        if (card == null) return;

        if (listener != null) { // if without listener, no need for animation
            cardLayout.startAnimation(showAnimation); // rotates here from 90 to 0 deg
            showAnimation.setAnimationListener(listener);
        }
        // The text is set right after the rotation starts, so the new content is what turns into
        // view.
        mainWordText.setText(card.getMain());
        creatorText.setText(card.getCreator());
        // INVISIBLE rather than GONE keeps the space taken, so the card layout does not shift when
        // points are turned off.
        if (GameState.getInstance().getSettings().isPointsEnabled()) {
            pointsText.setVisibility(View.VISIBLE);
            pointsText.setText(String.valueOf(card.getPointsForDiff()));
        } else {
            pointsText.setVisibility(View.INVISIBLE); // if no points shown - hiding textView
        }

        // here bg id are used
        mainWordLayout.setBackgroundResource(backgroundResIds[card.getDiff()-1]);

        for (int i = 0; i < 5; i++) { // set words to popups
            // A word slot the layout lacks is skipped rather than dereferenced.
            if (wordTexts[i] != null) {
                wordTexts[i].setText(card.getWords()[i]);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.hfhcg, container, false);
        // finding views
        cardLayout = rootView.findViewById(R.id.card_layout);
        mainWordLayout = rootView.findViewById(R.id.main_word_layout);
        mainWordText = rootView.findViewById(R.id.main_word);
        creatorText = rootView.findViewById(R.id.creator);
        pointsText = rootView.findViewById(R.id.points_tv);

        wordTexts[0] = rootView.findViewById(R.id.word1);
        wordTexts[1] = rootView.findViewById(R.id.word2);
        wordTexts[2] = rootView.findViewById(R.id.word3);
        wordTexts[3] = rootView.findViewById(R.id.word4);
        wordTexts[4] = rootView.findViewById(R.id.word5);

        backgroundResIds = new int[3]; // initialization of array with backgrounds
        backgroundResIds[0] = R.drawable.word_main_easy_bg;
        backgroundResIds[1] = R.drawable.word_main_normal_bg;
        backgroundResIds[2] = R.drawable.word_main_hard_bg;

        // Screen size in pixels, used only to place the rotation pivots.
        int horizontalSize = this.requireContext().getResources().getDisplayMetrics().widthPixels;
        int verticalSize = this.requireContext().getResources().getDisplayMetrics().heightPixels;

        // degrees from 90 to 0 for card to flip
        showAnimation = new RotateAnimation(90, 0, horizontalSize/2f,verticalSize/2.2f);
        showAnimation.setDuration(150);

        // The pivot lies left of the view; on 1080x2200 it is (-200, 1375), so the card swings out
        // around a point to its lower left.
        hideAnimation = new RotateAnimation(0, -90, -horizontalSize/5.4f,verticalSize/1.6f);
        hideAnimation.setDuration(200);
        // degrees from 0 to -90 for card to flip out

        if (this.getArguments() != null) showWord(this.getArguments().getParcelable("word"), null);
        return rootView;
    }
}
