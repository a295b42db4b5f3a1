/*
 * Carries one word report: a word id, an action id and comments, each handed out as text. It also
 * offers two static helpers that use the AppController singleton: one opens the word store early,
 * the other checks network state.
 */
package fou.by.com.taboom.game;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import fou.by.com.taboom.AppController;

/**
 * A word report as WebApi posts it, plus two startup/network helpers.
 */
public class GameFiles {
    private final int wordId;
    private final int actionId;
    private final String comments;

    public GameFiles(int wordId, int actionId, String comments) {
        this.wordId = wordId;
        this.actionId = actionId;
        this.comments = comments;
    }

    /**
     * Opens the word store before anything reads it. Runs after the server url is set, because
     * opening uses it.
     */
    public static void prepare() {
        // The cache is obtained only for the side effect of opening it; the result is discarded.
        AppController.getInstance().getCache();
    }

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) AppController.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // False when there is no active network or it is not yet connected.
        return info != null && info.isConnected();
    }

    public String getWordId() {
        // Ids are kept as ints and turned into decimal strings only on read, e.g. 42 gives "42".
        return String.valueOf(this.wordId);
    }

    /**
     * The report action id, sent as text, e.g. "2".
     */
    public String getReason() {
        return String.valueOf(this.actionId);
    }

    public String getComments() {
        return this.comments;
    }
}
