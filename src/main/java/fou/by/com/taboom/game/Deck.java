/*
 * Holds one team's progress across a game. Score and the three outcome counters only grow, through
 * the add methods. The cards list collects answered cards, which Round appends to through
 * getCards. passesUsed is per turn, cleared by finishTurn. reset clears everything except name and
 * index, ready for a new game. The Parcel constructor and writeToParcel move all nine fields so a
 * team survives activity recreation.
 */
package fou.by.com.taboom.game;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One team: its name, score and the cards it answered, with the found, lost and passed counts.
 * Parcelable, with the read and write orders kept in step.
 */
public class Deck implements Parcelable {
    public static final String URL_PATH = "";
    private String name;
    private int index;
    /**
     * Grows only through addScore or returns to 0 in reset; nothing else sets it.
     */
    private int score;
    private boolean winner;
    /**
     * Returned directly by getCards, so callers such as Round add to this very list.
     */
    private ArrayList<Card> cards;
    /**
     * The found, lost and passed counters are kept apart from the cards list and are never
     * recounted from it.
     */
    private int found;
    private int lost;
    private int passed;
    /**
     * Compared by Round.canPass against the per-turn pass limit.
     */
    private int passesUsed;

    public Deck(String name) {
        this.name = name;
        this.cards = new ArrayList<>();
    }

    /**
     * Restores fields in the same order writeToParcel writes them; a mismatch would silently shift
     * every later value.
     */
    protected Deck(Parcel in) {
        this.name = in.readString();
        this.index = in.readInt();
        this.score = in.readInt();
        this.winner = in.readByte() != 0;
        // Card.CREATOR rebuilds each card, so the list is a new one with new Card objects.
        this.cards = in.createTypedArrayList(Card.CREATOR);
        this.found = in.readInt();
        this.lost = in.readInt();
        this.passed = in.readInt();
        this.passesUsed = in.readInt();
    }

    /**
     * Gives the string's length, or 0 for null, e.g. "abc" gives 3.
     */
    public static int folderIndex(String str) {
        return str == null ? 0 : str.length();
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIndex() {
        return this.index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getScore() {
        return this.score;
    }

    public void addScore(int points) {
        // Points are added as given, so a negative value lowers the score.
        this.score += points;
    }

    public boolean isWinner() {
        return this.winner;
    }

    public void setWinner(boolean winner) {
        this.winner = winner;
    }

    // each card's points hold the outcome: 1 found, 2 lost, 3 passed
    public ArrayList<Card> getCards() {
        return this.cards;
    }

    public int getFound() {
        return this.found;
    }

    public int getLost() {
        return this.lost;
    }

    public int getPassed() {
        return this.passed;
    }

    public int getTotal() {
        // E.g. found 4, lost 1, passed 2 gives 7.
        return this.found + this.lost + this.passed;
    }

    public void addCorrect(int count) {
        this.found += count;
    }

    public void addBust(int count) {
        this.lost += count;
    }

    public void addPass(int count) {
        this.passed += count;
    }

    /**
     * Passes used in the current turn only; finishTurn sets them back to 0.
     */
    public int getPassesUsed() {
        return this.passesUsed;
    }

    public void usePass() {
        this.passesUsed++;
    }

    public void finishTurn() {
        this.passesUsed = 0;
    }

    /**
     * Keeps name and index, so the same team can start a new game.
     */
    public void reset() {
        this.score = 0;
        this.winner = false;
        // A new list instead of clear(), so a list obtained earlier from getCards keeps its old
        // cards.
        this.cards = new ArrayList<>();
        this.found = 0;
        this.lost = 0;
        this.passed = 0;
        this.passesUsed = 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor.
        dest.writeString(this.name);
        dest.writeInt(this.index);
        dest.writeInt(this.score);
        dest.writeByte(this.winner ? (byte) 1 : (byte) 0);
        // Paired with createTypedArrayList(Card.CREATOR) in the Parcel constructor.
        dest.writeTypedList(this.cards);
        dest.writeInt(this.found);
        dest.writeInt(this.lost);
        dest.writeInt(this.passed);
        dest.writeInt(this.passesUsed);
    }

    /**
     * Needed by the Parcelable contract so Parcels can rebuild Deck objects and arrays of them.
     */
    public static final Parcelable.Creator<Deck> CREATOR = new Parcelable.Creator<Deck>() {
        @Override
        public Deck createFromParcel(Parcel in) {
            return new Deck(in);
        }

        @Override
        public Deck[] newArray(int size) {
            return new Deck[size];
        }
    };
}
