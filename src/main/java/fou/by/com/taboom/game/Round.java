/*
 * Runs one game's turns. It deals words from a list in a loop, tracks passes, time and rounds, and
 * rotates through the teams that GameSettings holds. A turn begins when nextWord runs while
 * turnOver is set. recordAnswer files the result under the current team, and saveProgress hands
 * the answered card to the word store. syncState turns the dealing state into the summary string
 * that getSummary returns. Only counters and flags travel in a Parcel, so after recreation
 * setCards and setSettings must run before restoreState and before any method that reads settings.
 */
package fou.by.com.taboom.game;

import android.os.Parcel;
import android.os.Parcelable;

import fou.by.com.taboom.AppController;

import java.util.ArrayList;
import java.util.Locale;

/**
 * State of one game: the team and round whose turn it is, the time left, and the words dealt in
 * the order given. A new game opens with the turn over, on the first team's prompt; the first
 * nextWord after that starts the turn. Parcelable without the cards and settings, which the
 * activity sets again before restoreState.
 */
public class Round implements Parcelable {
    private ArrayList<Card> cards;
    private GameSettings settings;
    private Card word;
    // last answered card, until saveProgress marks it played
    private Card answered;
    /**
     * Always one of "true", "dealt" or "false"; only syncState changes it after construction.
     */
    private String summary = "false";
    /**
     * Index into settings' team list; nextTeam keeps it below the team count.
     */
    private int currentTeamIndex = 0;
    private int lastTeamIndex = 0;
    private int round = 1;
    // words dealt from cards; the next word is cards.get(position)
    private int position = 0;
    /**
     * Counts recordAnswer calls over the whole game; no method here clears it.
     */
    private int wordCount = 0;
    /**
     * Set by the caller; applyTimePenalty is the only method here that lowers it, never below 0.
     */
    private long timeLeft = 0;
    /**
     * Starts true so the first nextWord also starts the first turn.
     */
    private boolean turnOver = true;
    private boolean finished = false;
    private boolean timerStopped = false;
    private boolean paused = false;
    // every word has been dealt since the current turn started
    private boolean allDealt = false;

    public Round(ArrayList<Card> cards) {
        this.cards = cards;
    }

    /**
     * cards, settings, word and answered stay null here; the setters and restoreState fill them,
     * and summary starts at its initial "false".
     */
    protected Round(Parcel in) {
        this.currentTeamIndex = in.readInt();
        this.lastTeamIndex = in.readInt();
        this.round = in.readInt();
        this.position = in.readInt();
        this.wordCount = in.readInt();
        this.timeLeft = in.readLong();
        this.turnOver = in.readByte() != 0;
        this.finished = in.readByte() != 0;
        this.timerStopped = in.readByte() != 0;
        this.paused = in.readByte() != 0;
        this.allDealt = in.readByte() != 0;
    }

    public void setCards(ArrayList<Card> cards) {
        this.cards = cards;
    }

    public void setSettings(GameSettings settings) {
        this.settings = settings;
    }

    /**
     * After a restore the cards come in a new order: the count of words dealt is kept, and the
     * current word and summary are taken again from the new list.
     */
    public void restoreState() {
        int size = this.cards == null ? 0 : this.cards.size();
        // The clamp covers a shorter new list, e.g. position 7 with 5 cards becomes 5.
        this.position = Math.min(this.position, size);
        // The word shown is the last one dealt, e.g. position 5 gives cards.get(4); position 0
        // means none was dealt.
        this.word = this.position > 0 ? this.cards.get(this.position - 1) : null;
        syncState();
    }

    public Card getWord() {
        return this.word;
    }

    /**
     * The first call after the turn is over starts the next turn. After the last word the deal
     * starts again from the first.
     */
    public void nextWord() {
        // Starting a turn clears the per-turn flags, so a stopped timer, pause or full deal from
        // the previous turn does not carry over.
        if (this.turnOver) {
            this.turnOver = false;
            this.timerStopped = false;
            this.paused = false;
            this.allDealt = false;
        }
        // With no cards, word becomes null and position is left alone.
        if (this.cards == null || this.cards.isEmpty()) {
            this.word = null;
            return;
        }
        // Wraps once the end is reached, e.g. 3 cards at position 3 deal cards.get(0) next.
        if (this.position >= this.cards.size()) {
            this.position = 0;
        }
        this.word = this.cards.get(this.position);
        this.position++;
        // E.g. 3 cards at position 2: cards.get(2) is dealt, position becomes 3 and allDealt is
        // set.
        if (this.position >= this.cards.size()) {
            this.allDealt = true;
        }
    }

    /**
     * Sets the summary the results screen reads: "true" with no words at all, "dealt" once every
     * word has been dealt this turn, otherwise "false". A finished game always gives "false".
     */
    public void syncState() {
        // A finished game is checked first, so it wins over the empty and dealt cases.
        if (this.finished) {
            this.summary = "false";
        } else if (this.cards == null || this.cards.isEmpty()) {
            this.summary = "true";
        } else if (this.allDealt) {
            this.summary = "dealt";
        } else {
            this.summary = "false";
        }
    }

    public String getSummary() {
        return this.summary;
    }

    public int getWordPoints() {
        // Requires a dealt word; word is null before the first nextWord and after release.
        return this.word.getPointsForDiff();
    }

    /**
     * Adds a copy of the current word to the current team's cards, with the outcome (1 correct, 2
     * bust, 3 pass) as its points.
     */
    public void recordAnswer(int outcome) {
        // A copy, so writing the outcome into points leaves the dealt card unchanged.
        Card card = this.word.copy();
        card.setPoints(outcome);
        getCurrentTeam().getCards().add(card);
        // Only the latest answer is remembered; two answers before saveProgress leave the first
        // one unmarked.
        this.answered = this.word;
        this.wordCount++;
    }

    public void saveProgress() {
        if (this.answered != null) {
            // Cleared after marking, so calling saveProgress twice marks the card once.
            AppController.getInstance().getCache().markPlayed(this.answered);
            this.answered = null;
        }
    }

    public boolean canPass() {
        // A negative limit means unlimited passes; with limit 3, 2 used allows a pass and 3 used
        // does not.
        return this.settings.getPasoCount() < 0 || getCurrentTeam().getPassesUsed() < this.settings.getPasoCount();
    }

    public void usePass() {
        getCurrentTeam().usePass();
    }

    public Deck getCurrentTeam() {
        return this.settings.getTeam(this.currentTeamIndex);
    }

    public int getCurrentTeamIndex() {
        return this.currentTeamIndex;
    }

    public int getLastTeamIndex() {
        return this.lastTeamIndex;
    }

    /**
     * Moves to the next team, wrapping to 0; the team left becomes the last team.
     */
    public void nextTeam() {
        this.lastTeamIndex = this.currentTeamIndex;
        // With 3 teams, index 2 becomes 0 and lastTeamIndex becomes 2.
        this.currentTeamIndex = (this.currentTeamIndex + 1) % this.settings.getTeams().size();
    }

    public void nextRound() {
        this.round++;
    }

    public boolean isLastRound() {
        // Uses >= so a round count past the limit still counts as the last round.
        return this.round >= this.settings.getRounds();
    }

    public String getRoundLabel() {
        // E.g. round 2 of 5 gives "2/5".
        return String.format(Locale.CANADA, "%d/%d", this.round, this.settings.getRounds());
    }

    public void endTurn() {
        this.turnOver = true;
    }

    public boolean isTurnOver() {
        return this.turnOver;
    }

    // the last team of the last round has ended its turn
    public boolean hasWinner() {
        // With 3 teams the winner check needs currentTeamIndex 2, turnOver set and the last round
        // reached.
        return this.turnOver && isLastRound() && this.currentTeamIndex == this.settings.getTeams().size() - 1;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isGameOver() {
        return this.finished;
    }

    public long getTimeLeft() {
        return this.timeLeft;
    }

    public void setTimeLeft(long timeLeft) {
        this.timeLeft = timeLeft;
    }

    public void applyTimePenalty() {
        // The penalty value is multiplied by 1000 before subtracting, e.g. penalty 5 takes 12000
        // to 7000 and 3000 to 0.
        this.timeLeft = Math.max(0, this.timeLeft - this.settings.getPenaltyValue() * 1000L);
    }

    // a timer stopped between turns is not restarted; the next turn starts its own
    public boolean isTimerStopped() {
        // Read with turnOver, so a stop recorded between turns reads as false.
        return this.timerStopped && !this.turnOver;
    }

    public void setTimerStopped(boolean timerStopped) {
        this.timerStopped = timerStopped;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public int getWordCount() {
        return this.wordCount;
    }

    public void release() {
        // Drops the card references; settings and counters stay.
        this.cards = null;
        this.word = null;
        this.answered = null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor.
        dest.writeInt(this.currentTeamIndex);
        dest.writeInt(this.lastTeamIndex);
        dest.writeInt(this.round);
        dest.writeInt(this.position);
        dest.writeInt(this.wordCount);
        dest.writeLong(this.timeLeft);
        dest.writeByte(this.turnOver ? (byte) 1 : (byte) 0);
        dest.writeByte(this.finished ? (byte) 1 : (byte) 0);
        dest.writeByte(this.timerStopped ? (byte) 1 : (byte) 0);
        dest.writeByte(this.paused ? (byte) 1 : (byte) 0);
        dest.writeByte(this.allDealt ? (byte) 1 : (byte) 0);
    }

    public static final Parcelable.Creator<Round> CREATOR = new Parcelable.Creator<Round>() {
        @Override
        public Round createFromParcel(Parcel in) {
            return new Round(in);
        }

        @Override
        public Round[] newArray(int size) {
            return new Round[size];
        }
    };
}
