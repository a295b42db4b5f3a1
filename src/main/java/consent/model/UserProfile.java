/*
 * Combines an age, a location code and a Consent into one profile that answers the age and region
 * questions the consent rules ask. Age checks read the UserAge group (-1 unknown up to 4 mature),
 * and region checks compare the location code. The consent can be written back into the comma
 * string that Consent.parse reads.
 */
package consent.model;

import java.util.Locale;

public class UserProfile {
	private final UserAge ageInfo;
	private final UserLocation location;
	private Consent consent;

	public UserProfile(int age, int location, String consentString) {
		ageInfo = new UserAge(age);
		this.location = new UserLocation(location);
        consent = Consent.parse(consentString);
	}

    public int getAgeGroup() {
        return ageInfo.getAgeGroup();
    }

	public Consent getConsent() {
		return consent;
    }

	public int getLocation() {
		return location.getLocation();
    }

	public String getConsentString() {
		// Inverse of Consent.parse: for example, personalised with no crashlytics and status "2"
		// gives "1,0,2".
		return String.format(Locale.CANADA, "%s,%s,%s", consent.isPersonalised()?"1":"0", consent.isCrashlytics()?"1":"0", consent.getStatus());
    }

    public int getAge() {
        return ageInfo.getAge();
    }

	public boolean isAutoConsent() {
		return consent.getStatus().equals("1");
	}

	public boolean isTemporaryConsent() {
		return consent.getStatus().equals("0");
	}

	public boolean isAgeUnknown() {
		return ageInfo.getAgeGroup() == -1;
	}

	public boolean isLocationUnknown() {
		return location.getLocation() == -1;
	}

	public boolean isBrazil() {
		return location.getLocation() == 4;
	}

	public boolean isCalifornia() {
		return location.getLocation() == 2;
	}

	public boolean isInRegulatedRegion() {
		// California counts as regulated alongside EU and Brazil, while plain US (1) does not.
		return getLocation() == 3 ||
				getLocation() == 2 ||
				getLocation() == 4;
	}

	public boolean isEu() {
		return location.getLocation() == 3;
	}

	public boolean isUs() {
		// California (2) is part of the US, so both 1 and 2 count.
		return location.getLocation() == 2 || location.getLocation() == 1;
	}

	public boolean isAtLeast13() {
		// Groups 2 to 4 pass, and an unknown age (-1) fails every isAtLeast check.
		return ageInfo.getAgeGroup() > 1;
	}

	public boolean isAtLeast16() {
		return ageInfo.getAgeGroup() > 2;
	}

	//Brazil restriction is for below 18, so if above 18 it means good we can show them ads.
	public boolean isAtLeast18() {
		return ageInfo.getAgeGroup() > 3;
	}

	public boolean isUnder13() {
		// Unknown age is excluded, so it is neither under nor at least any threshold.
		return ageInfo.getAgeGroup() != -1 && ageInfo.getAgeGroup() <= 1;
	}

	public boolean isUnder16() {
        return ageInfo.getAgeGroup() != -1 && ageInfo.getAgeGroup() <= 2;
	}

	public boolean isUnder18() {
		return ageInfo.getAgeGroup() != -1 && ageInfo.getAgeGroup() <= 3;
	}

    @Override
	public String toString() {
		String ageGroupStr;

		switch (ageInfo.getAgeGroup()) {
			case -1:
				ageGroupStr = "UNKNOWN";
				break;
			case 0:
				ageGroupStr = "UNDER_7";
				break;
			case 1:
				ageGroupStr = "UNDER_13";
				break;
			case 2:
				ageGroupStr = "UNDER_16";
				break;
			case 3:
				ageGroupStr = "UNDER_18";
				break;
			default:
				ageGroupStr = "MATURE";
				break;
		}

		return "User{" + "" + "location=" + location + ", consent=" + consent
				+ ", ageGroup=" + ageGroupStr + '}';
    }

	public void setAge(int age) {
		ageInfo.setAge(age);
    }

	public void setLocation(int location) {
		this.location.setLocation(location);
    }

    public void setConsent(Consent consent) {
        this.consent = consent;
    }

	public void updateConsent(boolean personalised, boolean crashlyticsEnabled) {
		// Always stamps status "2", which both isAutoConsent and isTemporaryConsent reject, so the
		// consent counts as given.
		consent.update(personalised, crashlyticsEnabled, "2");
    }
}
