/*
 * Stores the game's word cards, language list, per-language approve strings and update markers in
 * a SQLCipher database. A synchronized singleton opens that database with the password from
 * GameState. onCreate builds three metadata tables and registers two languages, and each language
 * gets its own word table named by its code plus a fixed suffix. Card reads resolve the current
 * table through GameState, call AppController.loadLanguage first when no code is set, and return
 * shuffled lists built by readWords. importWords applies a JSON batch inside one transaction,
 * saves the newest last_modified value as that language's marker, and reloads GameState counts
 * when the current language changed. Queries go through the shared database field, so getInstance
 * must have opened it first.
 */
package app.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import fou.by.com.taboom.AppController;
import fou.by.com.taboom.game.Language;
import fou.by.com.taboom.game.Card;
import fou.by.com.taboom.game.GameState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"FieldCanBeLocal", "unused"}) public class WordDatabase extends SQLiteOpenHelper {
    // Set by getInstance, or by onCreate during the first open, and cleared by closeDatabase;
    // query methods assume it is open.
    private SQLiteDatabase database;
    final private static String update = "updated_at";
    final private static String word_language = "word_language";
    final private static String approve_array = "approve_array";
    final private static String language_name = "language_name";
    final private static String table_languages = "taboom_languages";
    final private static String table_approves = "taboom_approves";
    final private static String table_update = "taboom_update";
    final private static String word_en = "en";
    final private static String word_el = "el";
    // Appended to a language code to form its word table, e.g. "en" gives "en_taboom_words".
    final private static String words = "_taboom_words";

    // Word column list
    final private static String word_id = "id";
    final private static String word_main = "main_word";
    final private static String word_1 = "word1";
    final private static String word_2 = "word2";
    final private static String word_3 = "word3";
    final private static String word_4 = "word4";
    final private static String word_5 = "word5";
    final private static String word_creator = "creator";
    final private static String word_diff = "diff";
    // Stored as 0 or 1; readers treat only 1 as played, and rows built by toWordValues start at 0.
    final private static String word_played = "played";

    // Existing instance
    @SuppressLint("StaticFieldLeak") private static WordDatabase instance;

    // Singleton class
    private WordDatabase(Context context) {
        // Opens the file "taboom_game" at schema version 1; onUpgrade is empty, so a higher
        // version would leave the tables as they are.
        super(context, "taboom_game", null, 1);
    }

    public static String getDbName() {
        return "taboom_db1";
    }

    public static String getSchemaQuery() {
        return "SELECT sql";
    }

    // Queries sqlite_master with the name bound as a parameter; any returned row counts as the
    // table existing.
    private boolean tableExists(String table) {
        String q = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";

        Cursor c = database.rawQuery(q, new String[]{table});
        try {
            if (c != null && c.getCount() > 0) {
                c.close();
                return true;
            }
        } finally {
            if (c != null) c.close();
        }

        return false;
    }

    // Builds a comma-terminated id string, e.g. [3, 7] becomes "3,7,"; a null or empty list
    // inserts no row at all.
    private void insertApproves(String lang, ArrayList<Integer> selected) {
        StringBuilder selectedString = new StringBuilder();

        if(selected != null && selected.size() > 0) {
            for (int i = 0; i < selected.size(); i++) {
                selectedString.append(String.format("%s,", selected.get(i)));
            }

            ContentValues values = new ContentValues();
            values.put(word_language, lang);
            values.put(approve_array, selectedString.toString());

            database.insert(table_approves, null, values);
        }
    }

    // Seeds a marker of 0, so that setUpdatedAt, which only updates, later has a row to change.
    private void insertUpdateRecord(String lang) {
        ContentValues values = new ContentValues();
        values.put(word_language, lang);
        values.put(update, 0);

        database.insert(table_update, null, values);
    }

    private void createWordTable(String lang) {
        // Gives id an integer primary key; main word, five related words and creator are text,
        // while difficulty and the played flag are int.
        String query = String.format(
            "create table %s (%s INTEGER PRIMARY KEY NOT NULL," +
            "%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s INT,%s INT)",
            lang + words, word_id,
                word_main, word_1, word_2, word_3,word_4,word_5,
                word_creator, word_diff, word_played
        );
        
        database.execSQL(query);
    }
    /* Function is used by inner methods to parse the json word object and store it to Contentvalues
     */
    private ContentValues toWordValues(JSONObject object) {
        // A missing or mistyped key makes the whole object yield null, which importWords treats as
        // a reason to stop; played starts at 0 and callers may overwrite it.
        ContentValues values = new ContentValues();
        try {
            values.put(word_id, object.getInt("id"));
            values.put(word_main, object.getString("main"));
            values.put(word_1, object.getString("word1"));
            values.put(word_2, object.getString("word2"));
            values.put(word_3, object.getString("word3"));
            values.put(word_4, object.getString("word4"));
            values.put(word_5, object.getString("word5"));
            values.put(word_creator, object.getString("creator"));
            values.put(word_diff, object.getInt("diff"));
            values.put(word_played, 0);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return values;
    }

    public static synchronized WordDatabase getInstance(Context context) {
        // The helper is created once, and the database is opened only while the field is null; a
        // failed open is only logged, which leaves the field null.
        if (instance == null) instance = new WordDatabase(context);

        if(instance.database == null) {
            try {
                // On first use getWritableDatabase runs onCreate, which sets instance.database
                // itself before this assignment completes.
                instance.database = instance.getWritableDatabase(GameState.getInstance().getDatabasePassword());
            } catch(Throwable t) {
                t.printStackTrace();
            }
        }

        return instance;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // instance was assigned in getInstance before getWritableDatabase could reach this method,
        // so it is non-null here.
        instance.database = db;
        db.execSQL(String.format("create table %s (%s TEXT,%s TEXT)", table_languages, word_language, language_name));
        db.execSQL(String.format("create table %s (%s TEXT,%s TEXT)", table_approves, word_language, approve_array));
        db.execSQL(String.format("create table %s (%s TEXT,%s INTEGER)", table_update, word_language, update));
        // addLanguage works on the database field set above, so it does not reopen the database.
        addLanguage(word_en, "English");
        addLanguage(word_el, "Greek");
    }

    // Languages, updated, approved selectors
    private String getEnglishWord(int wordId){
        // The id is formatted straight into the SQL text; the fixed locale keeps %d in plain
        // digits.
        String q = String.format(
            Locale.CANADA,"SELECT %s from %s%s WHERE %s='%d' LIMIT 1",
            word_main, word_en, words, word_id, wordId);
        Cursor c = database.rawQuery(q,null);

        if(c.moveToFirst()) {
            String word = c.getString(0);
            c.close();
            return word;
        }

        c.close();
        // Returns an empty string, not null, when the en table has no row with this id.
        return "";
    }

    private String getWordTableName() {
        // Language not set yet
        if (TextUtils.isEmpty(GameState.getInstance().getTable())) {
            // loadLanguage is called first when no language code is set yet.
            AppController.getInstance().loadLanguage();
        }

        // For example, the table code "el" yields "el_taboom_words".
        return GameState.getInstance().getTable() + words;
    }

    /*
    *   Function reads the value of a word cursor and returns a list of parsed words
    */
    private ArrayList<Card> readWords(Cursor c) {
        // Cursor should point to words
        ArrayList<Card> list = new ArrayList<>();

        // A do-while reads the current row before advancing, so the caller must already have moved
        // to the first row; this method closes the cursor itself.
        do {
            Card tmp = new Card();
            String words[] = new String[5];

            tmp.setId(c.getInt(c.getColumnIndex(word_id)));
            tmp.setMain(c.getString(c.getColumnIndex(word_main)));
            tmp.setCreator(c.getString(c.getColumnIndex(word_creator)));
            tmp.setDiff(c.getInt(c.getColumnIndex(word_diff)));

            words[0] = c.getString(c.getColumnIndex(word_1));
            words[1] = c.getString(c.getColumnIndex(word_2));
            words[2] = c.getString(c.getColumnIndex(word_3));
            words[3] = c.getString(c.getColumnIndex(word_4));
            words[4] = c.getString(c.getColumnIndex(word_5));

            tmp.setWords(words);
            // Only a stored 1 marks the card as played; 0 and any other value read as unplayed.
            tmp.setPlayed(c.getInt(c.getColumnIndex(word_played)) == 1);

            list.add(tmp);
        } while(c.moveToNext());

        c.close();
        // Shuffling after the read gives callers a random order on each call instead of the
        // query's row order.
        Collections.shuffle(list);

        return list;
    }

    // WORD details selector

    // Mark word played
    public void markPlayed(Card card) {
        ContentValues cv = new ContentValues();
        cv.put(word_played, 1);
        // The id is concatenated into the where clause, and only the current language's table is
        // touched.
        database.update(getWordTableName(), cv, word_id + "=" + card.getId(), null);
    }

    // Append selected word ids to the approve list of a language
    public void updateApproves(String lang, ArrayList<Integer> selected) {
        StringBuilder selectedString;

        // A null result means lang has no row yet, so insertApproves creates one instead of
        // updating.
        String approves = getApproveArray(lang);
        if(approves == null) {
            insertApproves(lang, selected);
            return;
        }

        // New ids are appended after the stored string, e.g. "3,7," plus [9] gives "3,7,9,";
        // duplicate ids are kept.
        selectedString = new StringBuilder(approves);

        if(selected != null && selected.size() > 0) {
            for (int i = 0; i < selected.size(); i++) {
                selectedString.append(String.format("%s,", selected.get(i)));
            }

            ContentValues values = new ContentValues();
            String whereClause = word_language + " = ? ";
            values.put(approve_array, selectedString.toString());

            database.update(table_approves, values, whereClause, new String[]{lang});
        }
    }

    // Replaces the whole stored string; when lang has no row the update changes nothing.
    public void setApproveArray(String lang, String array) {
        ContentValues values = new ContentValues();
        String whereClause = word_language + " = ? ";
        values.put(approve_array, array);

        database.update(table_approves, values, whereClause, new String[]{lang});
    }

    public void addLanguage(String lang, String name) {
        // Register the language and create its word table if missing
        ContentValues values;

        values = new ContentValues();
        values.put(word_language, lang);
        values.put(language_name,name);

        // The insert has no uniqueness check, so registering a code again adds a second languages
        // row, while the word table is created only once.
        database.insert(table_languages, null, values);

        if(!tableExists(lang + words)) {
            createWordTable(lang);
        }
    }

    // Clearing instance as well makes the next getInstance build a new helper and reopen; when the
    // database is already closed nothing is reset.
    public void closeDatabase() {
        if(database != null && database.isOpen()) {
            database.close();
            instance = null;
            database = null;
        }
    }

    public long[] getUpdateTimes() {
        // Times follow the row order of getLanguageKeys, which returns null when no language rows
        // exist. getUpdatedAt also inserts a 0 marker for any code that lacks one.
        String tables[] = this.getLanguageKeys(false);
        long times[] = new long[tables.length];

        for(int i = 0; i < tables.length; i++) {
            times[i] = this.getUpdatedAt(this.getLanguageKeys(true)[i]);
        }

        return times;
    }

    public String getApproveArray(String lang) {
        String q = String.format("SELECT * FROM %s WHERE %s = ? ",
            table_approves, word_language);
        // Returns the first matching row's string, or null when lang has no row.
        Cursor c = database.rawQuery(q, new String[]{lang});


        if(c.moveToFirst()) {
            String approves = c.getString(c.getColumnIndex(approve_array));
            c.close();

            return approves;
        }

        c.close();
        return null;
    }

    public String getFallbackWord(int wordId) {
        // Looks up the main word of this id in the el table; a missing row falls through to the en
        // lookup below.
        String q = String.format(Locale.CANADA,"SELECT %s from %s%s WHERE %s='%d' LIMIT 1",
                word_main,word_el,words,word_id,wordId);

        Cursor c = database.rawQuery(q,null);

        if(c.moveToFirst()) {
            String word = c.getString(0);
            c.close();
            return word;
        }

        c.close();
        // When the el table has no row, the main word of the same id is read from the en table.
        return getEnglishWord(wordId);
    }

    // Returns null when the code is not registered; otherwise it uses the first matching row.
    public Language getLanguage(String lang) {
        String q = String.format("select * from %s where %s = ? ",
                table_languages, word_language);

        Cursor c = database.rawQuery(q, new String[]{lang});

        if(c.moveToFirst()) {
            Language language;

            language = new Language(c.getString(c.getColumnIndex(language_name)),
                    c.getString(c.getColumnIndex(word_language)));

            c.close();

            return language;
        }

        c.close();
        return null;
    }

    public String[] getLanguageKeys(boolean asCode) {
        // asCode selects the code column and false selects the display names; no rows yields null
        // rather than an empty array.
        String key = asCode ?  word_language : language_name;
        ArrayList<String> list = new ArrayList<>();
        String q = String.format("select * from %s ", table_languages);

        Cursor c = database.rawQuery(q,null);

        if(c.moveToFirst()) {
            String[] a;
            do {
                list.add(c.getString(c.getColumnIndex(key)));
            } while(c.moveToNext());
            c.close();

            a = new String[list.size()];
            a = list.toArray(a);

            return a;
        }

        c.close();
        return null;
    }
    // Returns null rather than an empty list when no languages are stored.
    public ArrayList<Language> getLanguages() {
        ArrayList<Language> list = new ArrayList<>();
        Language language;

        String q = String.format("select * from %s ", table_languages);

        Cursor c = database.rawQuery(q,null);

        if(c.moveToFirst()) {
            do {
                language = new Language(c.getString(c.getColumnIndex(language_name)),
                        c.getString(c.getColumnIndex(word_language)));
                list.add(language);
            } while(c.moveToNext());

            c.close();
            return list;
        }

        c.close();
        return null;
    }

    // A missing marker inserts a 0 row and returns 0, so this read can also write. moveToNext on a
    // fresh cursor lands on the first row, like moveToFirst.
    public Long getUpdatedAt(String lang) {
        long time = 0;
        String q = String.format("SELECT * FROM %s WHERE %s = ? ", table_update, word_language);
        Cursor c = database.rawQuery(q, new String[]{lang});

        if(c.moveToNext()) {
            time = c.getLong(c.getColumnIndex(update));
        } else {
            insertUpdateRecord(lang);
        }

        c.close();
        return time;
    }

    // Word selectors

    // Get all words except the given ones, shuffled
    public ArrayList<Card> getWordsExcluding(ArrayList<Card> words) {
        // The base clause matches every id but -1, so each exclusion can be appended as AND; for
        // example, cards 4 and 9 give WHERE id !=-1 AND id !=4 AND id !=9.
        StringBuilder q = new StringBuilder(String.format("SELECT * FROM %s WHERE %s !=-1",
            getWordTableName(), word_id));

        for(Card card:words) {
            q.append(
                    " AND " + word_id + " !=" + card.getId()
            );
        }

        Cursor c = database.rawQuery(q.toString(),null);

        // readWords closes the cursor on this path; null comes back when every word is excluded or
        // the table is empty.
        if(c.moveToFirst()) {
            return readWords(c);
        }

        c.close();
        return null;
    }

    public Card getWord(int id) {
        return getWord(getWordTableName(), id);
    }

    // Takes a table name so that importWords can look up rows in any language table, not only the
    // current one.
    private Card getWord(String wordTable, int id) {
        String q = String.format("SELECT * FROM %s WHERE %s = %s ",
                wordTable, word_id, id);

        Cursor c = database.rawQuery(q,null);

        if(c.moveToFirst()) {
            Card word = new Card();
            String words[] = new String[5];

            word.setId(c.getInt(c.getColumnIndex(word_id)));
            word.setMain(c.getString(c.getColumnIndex(word_main)));
            word.setCreator(c.getString(c.getColumnIndex(word_creator)));
            word.setDiff(c.getInt(c.getColumnIndex(word_diff)));

            words[0] = c.getString(c.getColumnIndex(word_1));
            words[1] = c.getString(c.getColumnIndex(word_2));
            words[2] = c.getString(c.getColumnIndex(word_3));
            words[3] = c.getString(c.getColumnIndex(word_4));
            words[4] = c.getString(c.getColumnIndex(word_5));

            word.setWords(words);
            word.setPlayed(c.getInt(c.getColumnIndex(word_played)) == 1);

            c.close();
            return word;
        }

        c.close();
        // Returns null when the table has no row with this id.
        return null;
    }

    public ArrayList<Card> getAllWords() {
        // The whole query text comes from GameState.buildQuery, and its result must carry every
        // column that readWords reads.
        String q = GameState.getInstance().buildQuery();
        Cursor c = database.rawQuery(q,null);

        if(c.moveToFirst()) {
            return readWords(c);
        }

        c.close();
        return null;
    }

    public int[] getWordCountsByDifficulty(Boolean excludePlayed) {
        // Each count goes in the slot of its difficulty (diff - 1). Slots with no group stay 0.
        int a[] = {0,0,0};

        String q = String.format("SELECT %s, COUNT(*) as c FROM %s ", word_diff, getWordTableName());
        // Counting only rows whose played value is 0 gives the number of words left to play in
        // each difficulty.
        if(excludePlayed) {
            q += String.format("WHERE %s = 0 ", word_played);
        }
        q  += String.format("GROUP BY %s ", word_diff);


        // Reads through the static instance's handle, which is this object's field whenever
        // instance is this helper.
        Cursor c = instance.database.rawQuery(q,null);

        if(c.moveToFirst()) {
            do {
                // This expects diff values from 1 to 3, e.g. groups (1,12) and (3,5) give
                // {12,0,5}; any other diff value overruns the array and throws.
                a[c.getInt(0) - 1] = c.getInt(c.getColumnIndex("c"));
            }while(c.moveToNext());
            c.close();
            return a;
        }

        c.close();
        return a;
    }

    public int getWordCount(String table) {
        // table is a language code, and the suffix is added here.
        String q = String.format("SELECT COUNT(*) FROM %s ", table + words);
        Cursor c = database.rawQuery(q,null);

        if(c.moveToFirst()) {
            int count = c.getInt(0);
            c.close();
            return count;
        }

        c.close();
        return 0;
    }

    // Stands for no particular stored value: every index reads as an empty string.
    public String readString(int index) {
        return "";
    }

    // Stands for no particular stored value: every index reads as an empty string.
    public String getValue(int index) {
        return "";
    }

    // Importer
    public void importWords(String table, String up_words) {
        String wordTable = table + words;
        // The whole batch runs in one transaction, so any path that skips setTransactionSuccessful
        // rolls back every change made here.
        database.beginTransaction();
        try {
            long latest = 0;
            JSONObject json = new JSONObject(up_words);
            JSONArray words = json.getJSONArray("words");

            for(int i = 0; i < words.length(); i++) {
                ContentValues cv = null;

                // Last modified acts as update marker!
                if(words.getJSONObject(i).getLong("last_modified") > latest) {
                    // latest ends as the largest last_modified in the batch; an empty array leaves
                    // it at 0.
                    latest = words.getJSONObject(i).getLong("last_modified");
                }

                JSONObject object = words.getJSONObject(i);
                cv = toWordValues(object);

                // Abort the import on an invalid word object
                if(cv == null) {
                    // Returning here skips setTransactionSuccessful, so the finally block rolls
                    // back every word applied so far and no marker is saved.
                    return;
                }

                // The flag "new" inserts directly; any other flag first looks up an existing row
                // and inserts the word when none is found.
                String switcher = object.getString("flag");
                Card oldWord;
                if(switcher.equals("new")) {
                    // Store new word
                    database.insert(wordTable, null, cv);
                } else if((oldWord = this.getWord(wordTable, (Integer) cv.get(word_id))) == null) {
                    // Unknown word: insert it
                    database.insert(wordTable, null, cv);
                } else {
                    // We have old word details
                    switch (switcher) {
                        // With an existing row, any flag other than update or edit deletes the
                        // word.
                        default:
                            database.delete(wordTable, word_id + "=?", new String[]{cv.get(word_id).toString()});
                            break;
                        case "update":
                            cv.put(word_played, 0); // It has been updated
                            database.update(wordTable, cv, word_id + "=" + cv.get(word_id), null);
                            break;
                        case "edit":
                            // edit carries over the stored played state, so a word already played
                            // stays at 1.
                            int played = oldWord.isPlayed() ? 1: 0;
                            cv.put(word_played, played);
                            database.update(wordTable, cv, word_id + "=" + cv.get(word_id), null);
                            break;
                    }

                }
            }

            // Save latest update marker for language
            setUpdatedAt(table, latest);
            // Reload the word counts if the current language was updated
            String currentLanguage = GameState.getInstance().getLanguageValue(true);
            // The current language code is compared with the imported code, and counts reload only
            // when they match.
            if(currentLanguage.equals(table)) {
                GameState.getInstance().loadCounts();
            }

            // Success is marked only after the marker and counts are written; a JSON or state
            // error skips it, the catch block logs it, and endTransaction rolls everything back.
            database.setTransactionSuccessful();
        } catch (JSONException | IllegalStateException e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }
    // Only updates an existing row: if getUpdatedAt never ran for lang, no marker row exists and
    // the time is not stored.
    public void setUpdatedAt(String lang, long time) {
        ContentValues values = new ContentValues();
        String whereClause = word_language + " = ?";
        values.put(update, time);

        database.update(table_update, values, whereClause,
                new String[]{lang});
    }
}
