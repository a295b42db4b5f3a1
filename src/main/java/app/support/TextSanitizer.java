/*
 * Holds one mutable string and removes characters from it by regular expression; it also offers a
 * static typing filter and a static white-space normalizer. setText must come before any strip
 * method, since each strip reads the stored text and throws on null. The strip methods share one
 * private replace step, which rewrites the text and reports whether it changed, so calls can be
 * chained and each reports its own removal.
 */
package app.support;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Holds one piece of text and strips unwanted characters from it. Each strip method answers true
 * when it removed something.
 */
public class TextSanitizer {
    /**
     * Drops control characters while typing. Returning null keeps the typed text as it is.
     */
    public static final InputFilter controlCharFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Collects the typed characters in [start, end) that are not ISO control characters,
            // e.g. "a\tb" keeps "ab".
            StringBuilder kept = new StringBuilder();
            for (int i = start; i < end; i++) {
                if (!Character.isISOControl(source.charAt(i))) {
                    kept.append(source.charAt(i));
                }
            }
            // Nothing was dropped, so null leaves the input untouched; otherwise the plain String
            // replaces the typed range and any spans on it are lost.
            if (kept.length() == end - start) {
                return null;
            }
            return kept.toString();
        }
    };

    private String text;

    public TextSanitizer() {
    }

    /**
     * Trims the text and folds each run of white space into one space, e.g. " a \n b " gives
     * "a b".
     */
    public static String normalize(String text) {
        // The trim runs first, so leading and trailing runs vanish instead of becoming a single
        // space.
        return text.trim().replaceAll("\\s+", " ");
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    /**
     * classBody is the inside of a regex character class, e.g. "a-zA-Z0-9".
     */
    public boolean keepOnlyChars(String classBody) {
        // classBody is pasted into the regex unescaped, so characters such as ']' or '\' inside it
        // carry regex meaning.
        return replace("[^" + classBody + "]");
    }

    public boolean removeChars(String classBody) {
        // Same raw insertion as keepOnlyChars, e.g. "0-9" drops every ASCII digit.
        return replace("[" + classBody + "]");
    }

    /**
     * Unicode punctuation, so marks such as the Greek question mark go too.
     */
    public boolean removePunctuation() {
        return replace("\\p{P}");
    }

    private boolean replace(String regex) {
        // A NullPointerException here means setText was never called.
        String cleaned = this.text.replaceAll(regex, "");
        // Comparing before and after gives the answer, e.g. "a,b" with "[,]" becomes "ab" and
        // returns true.
        boolean removed = !cleaned.equals(this.text);
        this.text = cleaned;
        return removed;
    }
}
