/*
 * Two-step callback for one request: a bare notice first, then success plus new codes and updated
 * languages.
 */
package app.support;

import fou.by.com.taboom.game.Language;

import java.util.ArrayList;

/**
 * onReset comes first, right after the request is queued; onResults follows with the reply.
 */
public interface ResultsListener {
    void onReset();

    void onResults(boolean success, ArrayList<String> newCodes, ArrayList<Language> updated);
}
