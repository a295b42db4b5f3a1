/*
 * Holds the personalised and crashlytics flags with a status string, and builds them from the
 * comma form "personalised,crashlytics,status" that UserProfile writes back out.
 */
package consent.model;

public class Consent {
	private boolean crashlytics;
	private boolean personalised;
//	status: "1" is auto, "0" is temporary, anything else is given
	private String status = "0";

	public Consent(boolean personalised, boolean crashlytics, String status) {
		this.crashlytics = crashlytics;
		this.personalised = personalised;
		this.status = status;
	}

	public static Consent parse(String consentStr) {
//		consent:
//		0: personalised
//		1: crashlytics
//		2: status
		String[] consent = consentStr.split(",");

		// Only an exact "1" sets a flag; for example "1,0,2" gives personalised, no crashlytics
		// and status "2". Input with fewer than three parts throws ArrayIndexOutOfBoundsException.
		return new Consent(consent[0].equals("1"), consent[1].equals("1"), consent[2]);
	}

	public boolean isCrashlytics() {
		return crashlytics;
	}

	public boolean isPersonalised() {
		return personalised;
	}

	public Consent copy() {
		return new Consent(personalised, crashlytics, status);
	}

	public String getStatus() {
		return status;
	}

	public boolean matches(Consent other) {
		if (other == null){
			return false;
		}

		// Status is not compared, so a temporary consent and a given consent with the same flags
		// match.
		return crashlytics == other.isCrashlytics() && personalised == other.isPersonalised();
	}

	public void update(boolean personalised, boolean crashlytics, String status) {
		this.personalised = personalised;
		this.crashlytics = crashlytics;
		this.status = status;
	}

	@Override
	public String toString() {
		String status2;
		if (status.equals("1")) {
			status2="AUTO";
		} else if (status.equals("0")) {
			status2="TEMPORARY";
		} else {
			status2="GIVEN";
		}
		return "Consent{" + "crashlytics=" + crashlytics + ", personalised=" + personalised + ", status=" + status2 + '}';
	}
}
