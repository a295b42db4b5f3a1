/*
 * Keeps the given number as a birth year and derives an age-group code, from -1 (unknown) to 4
 * (mature), against the current calendar year.
 */
package consent.model;

import java.util.Calendar;

public class UserAge {
	private int birthYear;
	private int ageGroup;

	public UserAge(int age) {
		setAge(age);
    }

	private int computeAgeGroup(int age) {
        if (age < 0) {
	        return -1;//UNKNOWN
        }

		int year = Calendar.getInstance().get(Calendar.YEAR);
		// For example, a birth year 14 below the current year gives a gap of 14, which is group 2.
		int gap = year - age;

		if (gap < 7) {
			return 0;//UNDER_7
		} else if (gap < 13) {
			return 1;//UNDER_13
		} else if (gap < 16) {
			return 2;//UNDER_16
		} else if (gap < 18) {
			return 3;//UNDER_18
		}

		return 4;//MATURE
	}

	public int getAgeGroup() {
		return ageGroup;
	}

	public int getAge() {
        return birthYear;
    }

    public void setAge(int age) {
	    this.birthYear = age;
	    this.ageGroup=computeAgeGroup(age);
    }
}
