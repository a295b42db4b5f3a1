/*
 * Holds one word card: the main word, five words in an array, the author, the difficulty, votes,
 * points and a played flag. Cards are built from a server JSON array by parseCards, passed between
 * Android components through the Parcel constructor and writeToParcel, and duplicated with copy.
 * getPointsForDiff reads the shared GameState settings, so a card's points depend on the
 * difficulty table in effect when it is called.
 */
package fou.by.com.taboom.game;

import android.os.Parcel;
import android.os.Parcelable;

import fou.by.com.taboom.AppController;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Card implements Parcelable {
    private String main;
    private String creator;
    private int diff;
    private boolean played = false;
    private int id;
    private int points = 0;
    private int votesUp;
    private int votesDown;
    /**
     * Every constructor sets a five-slot array of nulls; only setWords or a parcel can make it
     * empty or null.
     */
    private String[] words;

    public Card(String main) {
        this.main = main;
        this.words = new String[5];
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value.
     */
    protected Card(Parcel in) {
        this.main = in.readString();
        this.creator = in.readString();
        this.words = in.createStringArray();
        this.id = in.readInt();
        this.diff = in.readInt();
        this.points = in.readInt();
        this.votesUp = in.readInt();
        this.votesDown = in.readInt();
        this.played = in.readByte() != 0;
    }

    public boolean isPlayed() {
        return this.played;
    }

    public void setPlayed(boolean played) {
        this.played = played;
    }

    public int getDiff() {
        return this.diff;
    }

    public void setDiff(int diff) {
        this.diff = diff;
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMain() {
        return this.main;
    }

    public void setMain(String main) {
        this.main = main;
    }

    // diff is 1-based
    public int getPointsForDiff() {
        // diff must be from 1 to the length of the difficulties table. With the default {1, 2, 3},
        // diff 2 yields 2 points, and diff 0 throws an index error.
        return GameState.getInstance().getSettings().getDifficulties()[this.diff - 1];
    }

    public int getPoints() {
        return this.points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public String getCreator() {
        return this.creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public int getVotesDown() {
        return this.votesDown;
    }

    public void setVotesDown(int votesDown) {
        this.votesDown = votesDown;
    }

    public int getVotesUp() {
        return this.votesUp;
    }

    public void setVotesUp(int votesUp) {
        this.votesUp = votesUp;
    }

    public String[] getWords() {
        // Only a zero-length array is swapped for placeholder words; the default array of five
        // nulls is returned as is.
        if (this.words.length == 0) {
            this.words = new String[]{"word1", "word2", "word3", "word4", "word5"};
        }
        return this.words;
    }

    public void setWords(String[] words) {
        this.words = words;
    }

    /**
     * Any missing key or wrong type in any element stops the whole parse: the error is logged and
     * null is returned, never a partial list. Each card gets a fresh words array filled from word1
     * to word5 in order; points and played keep their defaults.
     */
    public static ArrayList<Card> parseCards(JSONArray cardsArray) {
        try {
            ArrayList<Card> cards = new ArrayList<>();
            for (int i = 0; i < cardsArray.length(); i++) {
                JSONObject cardObject = cardsArray.getJSONObject(i);
                Card card = new Card();
                String[] words = new String[5];
                card.setMain(cardObject.getString("main"));
                card.setId(cardObject.getInt("id"));
                card.setDiff(cardObject.getInt("diff"));
                card.setCreator(cardObject.getString("creator"));
                card.setVotesUp(cardObject.getInt("vote_up"));
                card.setVotesDown(cardObject.getInt("vote_down"));
                words[0] = cardObject.getString("word1");
                words[1] = cardObject.getString("word2");
                words[2] = cardObject.getString("word3");
                words[3] = cardObject.getString("word4");
                words[4] = cardObject.getString("word5");
                card.setWords(words);
                cards.add(card);
            }
            return cards;
        } catch (JSONException e) {
            AppController.getInstance().logError("wrd", "gtwrds e", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * points is not carried over, so the copy starts at 0. The copy also holds the same words
     * array object as this card, so changing an entry shows in both.
     */
    public Card copy() {
        Card card = new Card(this.main);
        card.setCreator(this.creator);
        card.setDiff(this.diff);
        card.setId(this.id);
        card.setPlayed(this.played);
        card.setVotesDown(this.votesDown);
        card.setVotesUp(this.votesUp);
        card.setWords(this.words);
        return card;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.main);
        dest.writeString(this.creator);
        dest.writeStringArray(this.words);
        dest.writeInt(this.id);
        dest.writeInt(this.diff);
        dest.writeInt(this.points);
        dest.writeInt(this.votesUp);
        dest.writeInt(this.votesDown);
        // played travels as one byte, 1 or 0, and is read back as true for any non-zero value.
        dest.writeByte(this.played ? (byte) 1 : (byte) 0);
    }

    public Card() {
        this.words = new String[5];
    }

    public static final Parcelable.Creator<Card> CREATOR = new Parcelable.Creator<Card>() {
        @Override
        public Card createFromParcel(Parcel in) {
            return new Card(in);
        }

        @Override
        public Card[] newArray(int size) {
            return new Card[size];
        }
    };
}
