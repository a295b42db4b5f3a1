/*
 * Abstract persistence for consent data: one loader that returns a UserProfile, setters for age,
 * location and consent string, and activity-scoped rdp access.
 */
package consent.manager;

import android.app.Activity;

import consent.model.UserProfile;

public abstract class ConsentStorage {
	public abstract int getRdp(Activity activity);

	public abstract UserProfile getConsent();

	public abstract void setRdp(Activity activity, int rdp);

	public abstract void setAge(int age);

	public abstract void setConsentString(String strCons);

	public abstract void setLocation(int location);
}
