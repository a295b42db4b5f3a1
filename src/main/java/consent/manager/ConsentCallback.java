/*
 * Reports whether an update succeeded, with the location code to apply.
 */
package consent.manager;

public interface ConsentCallback {
	void onConsentChanged(boolean success, int location);
}
