/*
 * Holds the process-wide services behind lazily created getters: the preference store, the consent
 * manager built on it, the Volley request queue and the word database. It also keeps a shared
 * click timer for debouncing and moves the daily token figures between Tokens and preferences.
 * saveDailyStats writes the counter, both limits and a "day,month" stamp. loadDailyPrefs reads the
 * limits back, and getTodayCount restores the counter only when that stamp matches today.
 * refreshDailyStats repeats the load once the day of the month differs from the one cached at the
 * last load.
 */
package fou.by.com.taboom;

import android.app.Application;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import consent.manager.ConsentManager;

import app.db.WordDatabase;

import app.prefs.PrefsConsentStorage;

import fou.by.com.taboom.game.GameFiles;
import fou.by.com.taboom.game.GameState;
import fou.by.com.taboom.game.Language;
import fou.by.com.taboom.game.Tokens;

import app.support.PreferenceStore;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

public class AppController extends Application {
    /**
     * Returns null until onCreate has stored the instance. The lock is the class object.
     */
    public static synchronized AppController getInstance() {
        return instance;
    }
    private static AppController instance;
    private RequestQueue volleyQueue;
    private PreferenceStore prefs;
    private ConsentManager consentManager;
    private WordDatabase wordDatabase;
    /**
     * Set only by getTodayCount. Until then it is 0, which no calendar day (1 to 31) equals, so
     * the first refreshDailyStats always reloads.
     */
    private int dayOfMonth;
    /**
     * Starts at construction time, so isClickDebounced is true during the first 500 ms of the
     * process.
     */
    private long lastClickTime = SystemClock.elapsedRealtime();

    public String getPref(String key, String defaultValue) {
        return getPrefs().getString(key, defaultValue);
    }

    /**
     * Created on first use from whichever getter reaches it first. It is not synchronized.
     */
    private PreferenceStore getPrefs() {
        if (null == prefs) {
            prefs = new PreferenceStore(this);
        }
        return prefs;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // SQLCipher needs its native libraries loaded before any encrypted database is opened, so
        // this runs once at process start.
        SQLiteDatabase.loadLibs(this); 
        
    }

    public ConsentManager getConsentManager() {
        if (null == consentManager) {
            // Consent state is kept in the same preference store as the other settings.
            PrefsConsentStorage storage = new PrefsConsentStorage(getPrefs());
            consentManager = new ConsentManager(storage);
        }

        return consentManager;
    }

    public RequestQueue getRequestQueue() {
        if (volleyQueue == null) {
            volleyQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return volleyQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // Requests sharing a tag can be dropped together by cancelRequests, as MainActivity does
        // with "download_cards_request".
        req.setTag(tag);
        getRequestQueue().add(req);
    }
    public void setPref(String key, String value) {
        getPrefs().putString(key, value);
    }
    public void cancelRequests(Object tag) {
        // If no queue exists there is nothing to cancel, and this avoids building one just to
        // cancel.
        if (volleyQueue != null) {
            volleyQueue.cancelAll(tag);
        }
    }

    public boolean hasConnection() {
        return GameFiles.isConnected();
    }

    public boolean isClickDebounced() {
        // True when fewer than 500 ms have passed since resetClickTimer. For example, a reset at
        // 10000 and a tap at 10300 gives 300, which is ignored, while a tap at 10600 is accepted.
        return SystemClock.elapsedRealtime() - lastClickTime < 500;
    }

    public void resetClickTimer() {
        lastClickTime = SystemClock.elapsedRealtime();
    }

    public void downloadConsentCountryIfUnknown() {
        if (getConsentManager().loadConsent().isLocationUnknown()) {
            WebApi.downloadConsentCountry(getConsentManager().listener);
        }
    }

    public void refreshDailyStats() {
        // On a new day the current Tokens values are written back but the "tldm" stamp is not.
        // loadDailyPrefs then keeps both limits, and getTodayCount sees an old stamp (for example
        // "14,3" on 15 March) and returns 0, so only the counter resets.
        if (dayOfMonth != Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) {
            // Update data
            setPref("tctr", String.valueOf(Tokens.getInstance().getCounter()));
            setPref("tddf", String.valueOf(Tokens.getInstance().getDailyLimit()));
            setPref("trwd", String.valueOf(Tokens.getInstance().getRewardLimit()));
            loadDailyPrefs();
        }
    }

    public void loadRatedFlag() {
        String rated = getPref("rated", "0");
        // Only the stored value "1" sets pendingReset. The default "0" and any other value clear
        // it.
        GameState.getInstance().pendingReset = rated.equals("1");
        LanguagePickerDialog.initServerUrl();
    }

    public boolean needsConsent() {

        return getConsentManager().needsConsent();
    }

    public void releaseCache() {
        // The field is cleared so that the next getCache opens a fresh instance through
        // WordDatabase.getInstance.
        if (null != wordDatabase) {
            wordDatabase.closeDatabase();
            wordDatabase = null;
        }
    }

    public File getDatabaseFile(String cacheName) {
        return getDatabasePath(cacheName);
    }

    public void logError(String tag, String message, Throwable throwable) {
        // Nothing is sent unless consent allows crash reporting. The message is stored under a
        // custom key named by tag, and a null throwable records only that key.
        if (getConsentManager().isCrashlyticsEnabled()) {
            FirebaseCrashlytics.getInstance().setCustomKey(tag, message);
            if (null != throwable) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
            }
        }
    }

    public void showToast(int id) {
        // The application context is used, so the toast does not depend on any activity staying
        // alive.
        Toast.makeText(AppController.getInstance(), getResources().getString(id), Toast.LENGTH_SHORT).show();
    }

    public WordDatabase getCache(){
        if(wordDatabase==null){
            wordDatabase = WordDatabase.getInstance(this);
        }
        return wordDatabase;
    }


    public void saveDailyStats(){
        setPref("tctr", String.valueOf(Tokens.getInstance().getCounter()));
        setPref("tddf", String.valueOf(Tokens.getInstance().getDailyLimit()));
        setPref("trwd", String.valueOf(Tokens.getInstance().getRewardLimit()));
        // The stamp is "day,month" with a 1-based month, for example "15,3" for 15 March. The
        // fixed locale keeps the digits parseable by Integer.parseInt in getTodayCount.
        setPref("tldm", String.format(Locale.CANADA,"%d,%d",
                Calendar.getInstance().get(Calendar.DAY_OF_MONTH),
                Calendar.getInstance().get(Calendar.MONTH) + 1));

        }

        public void loadLanguage() {
        String last_lang = getPref("lang", "");
            // With no saved language the default is English "en". It becomes "el", named by the
            // system display language, when that display name contains the escaped sequence.
            if (TextUtils.isEmpty(last_lang)) {
                Language lang = new Language("English", "en");
                if (Locale.getDefault().getDisplayLanguage().contains("\u03bb\u03bb")) {
                    lang.setName(Locale.getDefault().getDisplayLanguage());
                    lang.setWeb("el" );
                }
                GameState.getInstance().setLanguage(lang);
            } else {

                // A saved code is resolved through the word database via getCache.
                GameState.getInstance().setLanguage(AppController.getInstance().getCache().getLanguage(last_lang));
            }
        }

    public String getSiteUrl() {
        // A "taboom.site" system property overrides the default address.
        return System.getProperty("taboom.site", "https://www.studio.example");
    }

    private int getTodayCount() {
        int counter = 0;
        // check date
        int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
        dayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        GameState.getInstance().getTeamNames()[1] = String.format("%scip%s('%s')", WordDatabase.getSchemaQuery(), "her_export", "tddf");
        // The default "0,0" matches no real date, so with no stamp the counter stays 0. Both
        // fields must be present and numeric, or parsing throws.
        String stat = getPref("tldm", "0,0");

        int lastDay = Integer.parseInt(stat.split(",")[0]);
        int lastMonth = Integer.parseInt(stat.split(",")[1]);
        String count = getPref("tctr", "");
        // The counter is restored only when day and month both equal today and a count is stored.
        // The year is not compared.
        if ((dayOfMonth == lastDay) && (lastMonth == month) && !TextUtils.isEmpty(count)) {
            counter = Integer.parseInt(count);
        }
        return counter;
    }

    public void loadDailyPrefs() {
        // Both limits default to 5 and throw on a non-numeric stored value. The counter is set
        // last through getTodayCount, which also refreshes dayOfMonth for refreshDailyStats.
        Tokens.getInstance().setDailyLimit(Integer.parseInt(getPrefs().getString("tddf", "5")));
        Tokens.getInstance().setRewardLimit(Integer.parseInt(getPrefs().getString("trwd", "5")));
        Tokens.getInstance().setCounter(getTodayCount());
    }
}
