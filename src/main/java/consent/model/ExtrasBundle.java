/*
 * Wraps one key with either a string or an int value, and converts it to an Android Bundle holding
 * that single entry.
 */
package consent.model;

import android.os.Bundle;

public class ExtrasBundle {
	private final String key;
    private final String valueString;
    private final int valueInt;

    public ExtrasBundle(String key, String value) {
        this.key = key;
        this.valueString = value;
        this.valueInt = -1;
    }

    public ExtrasBundle(String key, int value) {
        this.key = key;
        this.valueInt = value;
        this.valueString = "";
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();

        // -1 marks the string form, so an int bundle created with -1 is written as the empty
        // string instead.
        if (valueInt != -1) {
            bundle.putInt(key, valueInt);
        } else {
            bundle.putString(key, valueString);
        }

        return bundle;
    }

    @Override
	public String toString() {
		return "ExtrasBundle{" +
				"key='" + key + '\'' +
				", valueString='" + valueString + '\'' +
				", valueInt=" + valueInt +
				'}';
	}
}
