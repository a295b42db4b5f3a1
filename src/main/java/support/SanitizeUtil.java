/*
 * Turns text into an int key via String.hashCode, mapping null to 0.
 */
package support;

public class SanitizeUtil {
    /**
     * A stable hash of the text (String.hashCode is fixed by its specification); null gives 0.
     */
    public static int hashKey(String text) {
        if (text == null) {
            return 0;
        }
        return text.hashCode();
    }
}
