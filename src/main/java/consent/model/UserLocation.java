/*
 * Holds a mutable location code; toString treats 1 and 2 as US, 2 as California, 3 as EU, 4 as
 * Brazil and 0 as other.
 */
package consent.model;

import java.util.Locale;

public class UserLocation {
	private int location;

	public UserLocation(int location) {
		this.location = location;
    }

	public int getLocation() {
		return location;
    }

    public void setLocation(int location) {
	    this.location = location;
    }

    @Override
	public String toString() {
		return String.format(Locale.CANADA, "Location{ inUs:%b,inCalifornia:%b, inEu:%b,inBrazil:%b, in Other:%b", location == 2 || location == 1, location == 2, location == 3, location == 4, location == 0);
	}
}
