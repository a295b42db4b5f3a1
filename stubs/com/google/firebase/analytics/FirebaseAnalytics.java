// Stand-in for Firebase Analytics (not a rebuild of it): it keeps the consent settings and the
// collection flag in memory, with getters for tests. Nothing is collected or sent.
package com.google.firebase.analytics;

import android.content.Context;

import java.util.EnumMap;
import java.util.Map;

public class FirebaseAnalytics {
    public enum ConsentType {
        AD_STORAGE,
        ANALYTICS_STORAGE
    }

    public enum ConsentStatus {
        GRANTED,
        DENIED
    }

    private static FirebaseAnalytics instance;

    private final Map<ConsentType, ConsentStatus> consent = new EnumMap<>(ConsentType.class);
    private boolean analyticsCollectionEnabled = true;
    private int resetCount = 0;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setConsent(Map<ConsentType, ConsentStatus> consentSettings) {
        this.consent.putAll(consentSettings);
    }

    /**
     * Kept in memory only; the real setting persists across app restarts.
     */
    public void setAnalyticsCollectionEnabled(boolean enabled) {
        this.analyticsCollectionEnabled = enabled;
    }

    /**
     * Only counts calls; nothing is cleared as the real call does.
     */
    public void resetAnalyticsData() {
        this.resetCount++;
    }

    public Map<ConsentType, ConsentStatus> getConsent() {
        return this.consent;
    }

    public boolean isAnalyticsCollectionEnabled() {
        return this.analyticsCollectionEnabled;
    }

    public int getResetCount() {
        return this.resetCount;
    }
}
