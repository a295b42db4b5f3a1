/*
 * Tracks how many tokens were spent today against a daily limit, and lets rewarded grants hand
 * some back up to a separate per-day cap. One shared instance holds the counter, both limits and
 * the server's version and info flags. applySettings replaces the limits and flags from a JSON
 * object. Every spending method ends in useToken and every reward method ends in addToken. What
 * callers see as available is always derived as dailyLimit minus counter, floored at zero, and
 * never stored.
 */
package fou.by.com.taboom.game;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

/**
 * Process-wide singleton holding today's tokens: a vote, an upload or a report spends one, a
 * rewarded ad gives one back. AppController stores the counter and both limits as "tctr", "tddf"
 * and "trwd".
 */
public class Tokens {
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static Tokens instance;
    /**
     * Tokens used today; AppController reloads it as 0 on a new day.
     */
    private int counter = 0;
    private int dailyLimit = 5;
    private int rewardLimit = 5;
    private int latestVersion = 0;
    private boolean newInfo = false;
    // rewards granted on rewardDay (day of year), kept in memory only
    private int rewards = 0;
    private int rewardDay = -1;

    private Tokens() {
    }

    public static synchronized Tokens getInstance() {
        if (instance == null) {
            instance = new Tokens();
        }
        return instance;
    }

    public int getCounter() {
        return this.counter;
    }

    public void setCounter(int i) {
        this.counter = i;
    }

    public int getDailyLimit() {
        return this.dailyLimit;
    }

    public void setDailyLimit(int i) {
        this.dailyLimit = i;
    }

    public int getRewardLimit() {
        return this.rewardLimit;
    }

    public void setRewardLimit(int i) {
        this.rewardLimit = i;
    }

    public int getLatestVersion() {
        return this.latestVersion;
    }

    public boolean hasNewInfo() {
        return this.newInfo;
    }

    /**
     * Takes the server's settings object; true when the daily or reward limit changed. Every key
     * is read before anything is set, so a missing key changes nothing.
     */
    public boolean applySettings(JSONObject settings) throws JSONException {
        int daily = settings.getInt("daily_limit");
        int reward = settings.getInt("reward_limit");
        int version = settings.getInt("latest_version");
        boolean info = settings.getBoolean("new_info");
        // The comparison runs before the fields are overwritten, so it sees the old limits;
        // version and info changes alone give false.
        boolean changed = daily != this.dailyLimit || reward != this.rewardLimit;
        this.dailyLimit = daily;
        this.rewardLimit = reward;
        this.latestVersion = version;
        this.newInfo = info;
        return changed;
    }

    // tokens left today
    public int getAvailable() {
        // useToken never checks the limit, so the counter can pass it. With dailyLimit 5 and
        // counter 7 this returns 0, not -2.
        return Math.max(0, this.dailyLimit - this.counter);
    }

    public int getDisplayCount() {
        return getAvailable();
    }

    public int getTokenCount() {
        return getAvailable();
    }

    public boolean canVote() {
        return getAvailable() > 0;
    }

    public boolean hasTokens() {
        return getAvailable() > 0;
    }

    public void useToken() {
        // No bound here; callers are expected to check canVote or hasTokens first.
        this.counter++;
    }

    public void decrement() {
        useToken();
    }

    public void onReportSent() {
        useToken();
    }

    /**
     * Gives back one used token, at most rewardLimit times a day.
     */
    public void addToken() {
        // Day of year from the default calendar and time zone. When it differs from rewardDay, the
        // per-day grant count starts again from 0.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        if (this.rewardDay != today) {
            this.rewardDay = today;
            this.rewards = 0;
        }
        // With rewardLimit 5, the sixth grant on the same day does nothing. Each grant lowers the
        // counter by one. From counter 5 and dailyLimit 5, available goes 0 → 1; from counter 7 it
        // stays 0 until two grants.
        if (this.rewards < this.rewardLimit) {
            this.rewards++;
            this.counter--;
        }
    }

    public void reward() {
        addToken();
    }

    public void onRewardGranted() {
        addToken();
    }
}
