/*
 * Persists the profile's age, location and consent string through a PreferenceStore, while the rdp
 * flag lives in the calling activity's own private SharedPreferences, so rdp is only read or
 * written with an Activity at hand.
 */
package app.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import app.support.PreferenceStore;

import consent.manager.ConsentStorage;
import consent.model.UserProfile;

public class PrefsConsentStorage extends ConsentStorage {
	private final PreferenceStore prefs;

	public PrefsConsentStorage(PreferenceStore store) {
		this.prefs = store;
	}

	@Override
	public int getRdp(Activity activity) {
		SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
		return pref.getInt("gad_rdp", -1);
	}

	@Override
	public UserProfile getConsent() {
		// With nothing stored, age and location default to -1 (unknown) and "0,0,0" parses as not
		// personalised, no crashlytics and status "0" (temporary).
		return new UserProfile(prefs.getInt("pref_ag", -1), prefs.getInt("pref_loc", -1), prefs.getString("pref_cons", "0,0,0"));
	}

	@Override
	public void setRdp(Activity activity, int rdp) {
		SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("gad_rdp", rdp);
		editor.apply();
    }

	@Override
	public void setAge(int age) {
		prefs.putInt("pref_ag", age);
	}

	@Override
	public void setConsentString(String strCons) {
		prefs.putString("pref_cons", strCons);
	}

	@Override
	public void setLocation(int location) {
		prefs.putInt("pref_loc", location);
	}
}
