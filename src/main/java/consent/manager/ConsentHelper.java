package consent.manager;

import consent.model.Consent;
import consent.model.UserProfile;

import fou.by.com.taboom.AppController;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsentHelper {
	/*here u should know each of these criteria, otherwise go outside and learn about them*/
	public static boolean isConsentDenied(UserProfile user) {
		return !user.isAgeUnknown() && !user.isLocationUnknown()
		&&!(user.isUnder13())
		&&!(user.isUnder16() && user.isEu())
		&&!(user.isUnder18() && user.isBrazil());
	}

    /**
     * Only status "1" (auto) qualifies. Within EU and Brazil the thresholds are 16 and 18; every
     * other location, unknown included, needs 13.
     */
    public static boolean isPersonalisedAllowed(UserProfile user) {
        if (!user.isAutoConsent()) {
            return false;
        }
		if (user.isInRegulatedRegion()&&!user.isCalifornia()) {//Brazil and Eu have their regulations so follow them
			return user.isEu()? user.isAtLeast16() : user.isAtLeast18();//eu regulation is either 16 or above, brazil is 18 or above
		}
		return user.isAtLeast13();//for California and other location we need to be 13 or above
	}

	/**
	 * Unknown age is never at least 13, so it gets non-personalised consent with status "1"
	 * (auto).
	 */
	public static Consent defaultConsent(UserProfile user) {
		boolean isPersonalised = user.isAtLeast13();
		String status = isPersonalised ? "2" : "1";
		return new Consent(isPersonalised, isPersonalised, status);
	}

	public static Consent computeConsent(UserProfile user) {
		if (!isRestrictedLocation(user)) {
			return defaultConsent(user);//non regulated regions only depend on age
		}
		// Status is "0" (temporary) when the regional age rule allows personalisation, which makes
		// needsConsentUpdate true until the user confirms.
		String status=isPersonalisedByLocation(user)? "0" : "1";

		//user is in regulated, just check for age
		boolean isPersonalised = (user.isEu() && user.isAtLeast16()) || (user.isBrazil() && user.isAtLeast18()) || (user.isCalifornia() && user.isAtLeast13());

		return new Consent(isPersonalised, isPersonalised, status);
    }

	/*return -1: unknown, return 0: other, return 1: US, return 2:California, return 3: EU, return 4: Brazil*/
	public static int locationIndex(JSONObject location) {
		if (location==null) {
			return -1;
		}
		try {
			// Order matters: EU is decided by continent before any region or country check, and
			// California must come before the US check or it would return 1.
			if (location.getString("continent_code").equalsIgnoreCase("eu")) {
				return 3;
			} else if (location.getString("region").equalsIgnoreCase("california")) {
				return 2;
			} else if (location.getString("country_code").equalsIgnoreCase("us")) {
				return 1;
			} else if (location.getString("country_name").equalsIgnoreCase("brazil")) {
				return 4;
			}
		} catch (JSONException e) {
			AppController.getInstance().logError("consrul", "locind js e", e);
			return -1;
		}

		return 0;
	}

    public static boolean isRestrictedLocation(UserProfile user) {
		return user.isEu() || user.isCalifornia() || user.isBrazil();
    }

	public static boolean isPersonalisedByLocation(UserProfile user) {
		if (user.isEu()) {
			return user.isAtLeast16();
		} else if (user.isBrazil()) {
			return user.isAtLeast18();
		} else {
			return user.isAtLeast13();
		}
	}

	/**
	 * Input is an age group from UserAge; -1, 0 and any other value map to "G".
	 */
	public static String ratingCode(int ageCode) {
		switch (ageCode) {
			case 1: return "PG";
			case 2:
			case 3: return "T";
			case 4: return "MA";
		}
		return "G";
	}
}
