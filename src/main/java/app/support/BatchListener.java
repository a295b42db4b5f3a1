/*
 * Receives the outcome of a batch load: whether the token quota changed, plus the languages
 * returned.
 */
package app.support;

import fou.by.com.taboom.game.Language;

import java.util.ArrayList;

/**
 * tokenChanged is true when the server settings changed the token quota.
 */
public interface BatchListener {
    void onBatch(boolean tokenChanged, ArrayList<Language> languages);
}
