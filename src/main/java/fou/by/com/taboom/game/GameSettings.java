/*
 * Holds the options for one game: the time limit, points per difficulty, penalty, paso count,
 * rounds, filters and the list of teams as Deck objects. The whole object, teams included, moves
 * through a Parcel, and GameState keeps one shared instance that other classes read. getTeams
 * creates two default teams on demand, so callers that go through it never see a null or empty
 * list. clearTeams drops the list, so the next call rebuilds the defaults.
 */
package fou.by.com.taboom.game;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class GameSettings implements Parcelable {
    private long timeLimit;
    /**
     * Indexed by difficulty minus one, as Card.getPointsForDiff reads it.
     */
    private int[] difficulties;
    private int penaltyType;
    private int pasoCount;
    private int rounds;
    private int penaltyValue;
    private boolean onlyNew;
    private boolean ixosEnabled;
    private boolean pointsEnabled;
    /**
     * One flag per difficulty, 1 to 3; isDiffFiltered and GameState's query builder read these
     * three slots.
     */
    private boolean[] diffFilter;
    /**
     * Stays null until getTeams or the parcel constructor fills it, and addTeam needs it to be
     * non-null.
     */
    private ArrayList<Deck> teams;

    public GameSettings() {
        this.timeLimit = 180000L;
        this.difficulties = new int[]{1, 2, 3};
        this.penaltyType = 1;
        this.pasoCount = 3;
        this.rounds = 3;
        this.penaltyValue = 10;
        this.onlyNew = false;
        this.ixosEnabled = true;
        this.pointsEnabled = true;
        this.diffFilter = new boolean[]{true, true, true};
    }

    /**
     * All these defaults are overwritten by the reads below, and the read order must match
     * writeToParcel.
     */
    protected GameSettings(Parcel in) {
        this.timeLimit = 180000L;
        this.difficulties = new int[]{1, 2, 3};
        this.penaltyType = 1;
        this.pasoCount = 3;
        this.rounds = 3;
        this.penaltyValue = 10;
        this.onlyNew = false;
        this.ixosEnabled = true;
        this.pointsEnabled = true;
        this.diffFilter = new boolean[]{true, true, true};
        this.timeLimit = in.readLong();
        this.difficulties = in.createIntArray();
        this.penaltyType = in.readInt();
        this.pasoCount = in.readInt();
        this.rounds = in.readInt();
        this.penaltyValue = in.readInt();
        this.onlyNew = in.readByte() != 0;
        this.ixosEnabled = in.readByte() != 0;
        this.pointsEnabled = in.readByte() != 0;
        this.diffFilter = in.createBooleanArray();
        // A null list written by writeTypedList comes back as null here, and getTeams then builds
        // the default teams.
        this.teams = in.createTypedArrayList(Deck.CREATOR);
    }

    public static final Creator<GameSettings> CREATOR = new Creator<GameSettings>() {
        @Override
        public GameSettings createFromParcel(Parcel in) {
            return new GameSettings(in);
        }

        @Override
        public GameSettings[] newArray(int size) {
            return new GameSettings[size];
        }
    };

    public int getPenaltyValue() {
        return this.penaltyValue;
    }

    public int getPasoCount() {
        return this.pasoCount;
    }

    public int getRounds() {
        return this.rounds;
    }

    public long getTimeLimit() {
        return this.timeLimit;
    }

    public int[] getDifficulties() {
        return this.difficulties;
    }

    public boolean[] getDiffFilter() {
        return this.diffFilter;
    }

    public int getPenaltyType() {
        return this.penaltyType;
    }

    public boolean isIxosEnabled() {
        return this.ixosEnabled;
    }

    public boolean isOnlyNew() {
        return this.onlyNew;
    }

    public boolean isPointsEnabled() {
        return this.pointsEnabled;
    }

    public boolean hasPenalty() {
        // Any positive type counts as a penalty; 0 or below turns it off.
        return this.penaltyType > 0;
    }

    public Deck getTeam(int i) {
        return getTeams().get(i);
    }

    // falls back to two default teams when none are set
    public ArrayList<Deck> getTeams() {
        // The null case and the empty case both give two teams, Team 1 and Team 2, with indexes 0
        // and 1. A non-empty list is returned unchanged.
        if (this.teams != null) {
            if (this.teams.size() == 0) {
                this.teams = new ArrayList<>();
                for (int i = 1; i < 3; i++) {
                    addTeam("Team " + i);
                }
                return this.teams;
            }
            return this.teams;
        }
        this.teams = new ArrayList<>();
        for (int i = 1; i < 3; i++) {
            addTeam("Team " + i);
        }
        return this.teams;
    }

    public void addTeam(String name) {
        Deck newDeck = new Deck(name);
        // The index is the list position at the time of adding. ResultsFragment uses it to restore
        // the original order after sorting by score.
        newDeck.setIndex(this.teams.size());
        this.teams.add(newDeck);
    }

    public void clearTeams() {
        if (this.teams != null) {
            this.teams.clear();
            // Setting the field to null makes the next getTeams call build the default teams
            // again.
            this.teams = null;
        }
    }

    public boolean isDiffFiltered() {
        // True when any of the three difficulties is switched off, so {true, true, false} gives
        // true.
        return (this.diffFilter[0] && this.diffFilter[1] && this.diffFilter[2]) ? false : true;
    }

    public void resetTeams() {
        // Calls getTeams on each step, so with no teams set it first creates the two defaults and
        // then resets them.
        for (int i = 0; i < getTeams().size(); i++) {
            if (getTeams().get(i) != null) {
                getTeams().get(i).reset();
            }
        }
    }

    public void setPasoCount(int pasoCount) {
        this.pasoCount = pasoCount;
    }

    public void setRounds(int rounds) {
        this.rounds = rounds;
    }

    public void setPointsEnabled(boolean pointsEnabled) {
        this.pointsEnabled = pointsEnabled;
    }

    public void setIxosEnabled(boolean ixosEnabled) {
        this.ixosEnabled = ixosEnabled;
    }

    public void setOnlyNew(boolean onlyNew) {
        this.onlyNew = onlyNew;
    }

    public void setPenaltyValue(int penaltyValue) {
        this.penaltyValue = penaltyValue;
    }

    public void setPenaltyType(int penaltyType) {
        this.penaltyType = penaltyType;
    }

    public void setTimeLimit(long timeLimit) {
        this.timeLimit = timeLimit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.timeLimit);
        dest.writeIntArray(this.difficulties);
        dest.writeInt(this.penaltyType);
        dest.writeInt(this.pasoCount);
        dest.writeInt(this.rounds);
        dest.writeInt(this.penaltyValue);
        dest.writeByte(this.onlyNew ? (byte) 1 : (byte) 0);
        dest.writeByte(this.ixosEnabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.pointsEnabled ? (byte) 1 : (byte) 0);
        dest.writeBooleanArray(this.diffFilter);
        dest.writeTypedList(this.teams);
    }
}
