/*
 * Wraps one private SharedPreferences file, named after the package, with typed getters and
 * setters for string and int values. Each setter opens its own editor and applies it, so separate
 * puts are never batched into one edit. hashKey is a static helper that does not touch the
 * preferences.
 */
package app.support;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences, kept in one SharedPreferences file so values survive restarts.
 */
public class PreferenceStore {
    /**
     * Fetched once in the constructor; every getter and setter goes through this same instance.
     */
    private final SharedPreferences preferences;

    public PreferenceStore(Context context) {
        this.preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * A stable hash of the text: String.hashCode is fixed by its specification, so the same text
     * gives the same value on every run.
     */
    public static int hashKey(String text) {
        return text.hashCode();
    }

    public String getString(String key, String defaultValue) {
        // Gives defaultValue when the key is absent; a key holding another type makes
        // SharedPreferences throw ClassCastException.
        return this.preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        // apply() writes asynchronously; the in-memory preferences change at once.
        this.preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return this.preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        // Same asynchronous apply() as putString, so a getInt right after sees the new value.
        this.preferences.edit().putInt(key, value).apply();
    }
}
