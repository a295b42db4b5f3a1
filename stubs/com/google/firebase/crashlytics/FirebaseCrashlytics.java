// Stand-in for Firebase Crashlytics (not a rebuild of it): it keeps the collection flag, custom
// keys and recorded exceptions in memory, with getters for tests. Nothing is sent.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
    private static FirebaseCrashlytics instance;

    private boolean crashlyticsCollectionEnabled = true;
    private final Map<String, String> customKeys = new HashMap<>();
    private final List<Throwable> recordedExceptions = new ArrayList<>();

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        this.crashlyticsCollectionEnabled = enabled;
    }

    // drops what was recorded and not yet sent
    public void deleteUnsentReports() {
        this.recordedExceptions.clear();
    }

    /**
     * Keeps every key at full length; Crashlytics keeps at most 64 pairs of up to 1 kB each.
     */
    public void setCustomKey(String key, String value) {
        this.customKeys.put(key, value);
    }

    public void recordException(Throwable throwable) {
        // Adds null as well; Crashlytics ignores a null throwable.
        this.recordedExceptions.add(throwable);
    }

    public boolean isCrashlyticsCollectionEnabled() {
        return this.crashlyticsCollectionEnabled;
    }

    public Map<String, String> getCustomKeys() {
        return this.customKeys;
    }

    public List<Throwable> getRecordedExceptions() {
        return this.recordedExceptions;
    }
}
