/*
 * Pairs a display name with a short web code that GameState uses for table names. parseLanguages
 * turns a server JSON array into a list, and indexOfWeb finds a language's position by its code.
 */
package fou.by.com.taboom.game;

import fou.by.com.taboom.AppController;
import fou.by.com.taboom.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class Language {
    private String name;
    private String web;

    public Language(String name, String web) {
        this.name = name;
        this.web = web;
    }

    public static String getCurrentLanguage() {
        return AppController.getInstance().getResources().getString(R.string.currentLanguage);
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWeb() {
        return this.web;
    }

    public void setWeb(String web) {
        this.web = web;
    }

    public static ArrayList<Language> parseLanguages(JSONArray langsArray) {
        // Returns null, not an empty list, for a missing or empty array and for any malformed
        // element.
        if (langsArray == null || langsArray.length() == 0) {
            return null;
        }
        ArrayList<Language> languages = new ArrayList<>();
        int i = 0;
        try {
            while (i < langsArray.length()) {
                languages.add(new Language(langsArray.getJSONObject(i).getString("name"), langsArray.getJSONObject(i).getString("web")));
                i++;
            }
            return languages;
        } catch (JSONException e) {
            e.printStackTrace();
            AppController.getInstance().logError("lng", "gtwlngs e", e);
            return null;
        }
    }

    public static String truncate(int n, String str) {
        return str.substring(n, 40);
    }

    public static String concat(String str, String str2) {
        return str + str2;
    }

    public static int indexOfWeb(ArrayList<Language> languages, String web) {
        // A code that is not found and a match at the first position both return 0. Language does
        // not override equals, so indexOf finds this same object.
        for (Language language : languages) {
            if (language.getWeb().equals(web)) {
                return languages.indexOf(language);
            }
        }
        return 0;
    }
}
