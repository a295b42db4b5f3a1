package consent.manager;

import android.app.Activity;

import consent.model.ExtrasBundle;
import consent.model.UserProfile;

/*not responsible for showing or layout at all and always synchronous
 Keeps all the logic related to consent in one place*/
public class ConsentManager {
    ConsentStorage storage;
    UserProfile user;

    /**
     * user is still null here, so loadConsent reads from storage rather than returning a cached
     * profile.
     */
    public ConsentManager(ConsentStorage storage) {
        this.storage = storage;
        this.user=loadConsent();
	}

	public boolean isCrashlyticsEnabled() {
		return user.getConsent().isCrashlytics();
	}

	public boolean isPersonalised() {
		return user.getConsent().isPersonalised();
	}

    /**
     * Returns null when no extra is needed, so callers must handle null. California stores rdp 0
     * or 1 in activity preferences, writing only when it changes.
     */
    public ExtrasBundle buildExtras(Activity activity) {
        if (user.isCalifornia()) {
	        int rdp = storage.getRdp(activity);
            if (isPersonalised()) {
                if (rdp != 0) {
	                storage.setRdp(activity, 0);
                }
                return null;
            } else {
	            if (rdp != 1) {
		            storage.setRdp(activity, 1);
	            }

	            return new ExtrasBundle("rdp", 1);
            }
        } else if (!isPersonalised()) {
            return new ExtrasBundle("npa", "1");
        }

        return null;
    }

    /**
     * US includes California. Unknown age is not under 13, so it yields 0 here.
     */
    public int getRdpStatus() {
        if (user.isUs()) {
            if (user.isUnder13()) {
                return 1;// google rdp subject to child directed treatmnet, where restricted data processing (rdp) should be set to 1
            } else {
                return 0; //google rdp to above criteria set to 0, it should be set to null here and below but that is not possible? simialrly its set to 0 for below requirement too
            }
        } else {
            return -1;
        }
    }

    public String getRating() {
        return ConsentHelper.ratingCode(user.getAgeGroup());
    }

    /**
     * Unknown age is not under 16, so an EU user of unknown age gets 0.
     */
    public int getGdprStatus() {
        if (user.isEu()) {
            if (user.isUnder16()) {
                return 1;
            } else {
                return 0;
            }
        } else {
            return -1;
        }
    }

    /**
     * Loads only once; consent is recomputed and persisted only for auto status when the age rules
     * allow personalisation.
     */
    public UserProfile loadConsent() {
        if (user == null) {
            user = storage.getConsent();
            if (ConsentHelper.isPersonalisedAllowed(user)) {
                user.setConsent(ConsentHelper.computeConsent(user));
	            saveConsent();
            }
        }

        return user;
    }

    public void saveAge() {
        storage.setAge(user.getAge());
    }

    public void saveConsent() {
	    storage.setConsentString(user.getConsentString());
    }

    /**
     * True only when a restricted region's age rule allows personalisation but the status is still
     * "0"; computeConsent produces exactly this state.
     */
    public boolean needsConsentUpdate() {
        return ConsentHelper.isPersonalisedByLocation(user) && ConsentHelper.isRestrictedLocation(user) && user.isTemporaryConsent();
    }

    public boolean needsConsent() {
        return user.isAgeUnknown() || needsConsentUpdate();
    }

    /**
     * On failure nothing changes. Location is stored even with unknown age, but consent is
     * recomputed only once age is known.
     */
    public ConsentCallback listener = new ConsentCallback() {
	    @Override
	    public void onConsentChanged(boolean success, int location) {
            if (success) {
                user.setLocation(location);
	            storage.setLocation(location);

                if (!user.isAgeUnknown()) {
                    user.setConsent(ConsentHelper.computeConsent(user));
                    // A temporary consent stays in memory unsaved until the user confirms it.
                    if (!needsConsentUpdate()) {
                        saveConsent();
                    }
                }
            }
	    }
    };
}
