/*
 * Keeps the single shared game session: settings, the current language, the loaded card deck, the
 * card in play and the cached word counts. Other classes reach it through getInstance; Card,
 * ResultsFragment and the query and path builders all read the settings held here. loadCounts must
 * run before getSelectedCount or getCountRow can return anything but 0 or null. clearSession drops
 * the teams and the deck and keeps everything else.
 */
package fou.by.com.taboom.game;

import fou.by.com.taboom.AppController;
import fou.by.com.taboom.R;

import java.util.ArrayList;
import java.util.Locale;

public class GameState {
    /**
     * volatile lets getInstance check the field without a lock and still see a fully built object.
     */
    private static volatile GameState instance = null;
    public CardDeck deck;
    public boolean pendingReset = false;
    private GameSettings settings;
    private boolean ready = true;
    private Language language;
    private Card currentCard;
    private int[][] wordCounts;
    private final String[] teamNames = new String[3];
    private String tableOverride = "";
    public String databasePath = "/data/data/+context.GetPackageName()/databases/";
    public String serverUrl;

    public static class CardDeck {
        ArrayList<Card> cards;
        /**
         * Starts at 0 for every deck the constructor builds and is set back to 0 by clearSession.
         */
        int cursor;

        CardDeck(ArrayList<Card> cardList) {
            this.cards = cardList;
            this.cursor = 0;
        }

        public void clear() {
            if (this.cards != null) {
                this.cards.clear();
            }
        }
    }

    private GameState() {
        this.settings = new GameSettings();
    }

    public static GameState getInstance() {
        // Reads the field once into a local, so the common path, with the instance already built,
        // takes no lock. The second check inside the lock stops two threads from each building
        // one.
        GameState result = instance;
        if (result == null) {
            synchronized (GameState.class) {
                result = instance;
                if (result == null) {
                    instance = result = new GameState();
                }
            }
        }
        return result;
    }

    public static void clearSession() {
        if (instance != null) {
            if (instance.settings != null) {
                instance.settings.clearTeams();
            }
            if (instance.deck != null) {
                // The settings object itself is kept and only its teams are dropped, so the next
                // getTeams gives the two default teams.
                instance.deck.cards = null;
                instance.deck.cursor = 0;
                instance.deck = null;
            }
        }
    }

    public GameSettings getSettings() {
        // Reads the singleton field rather than this, so every reference reaches the same
        // settings; a null settings object is replaced with defaults.
        if (instance.settings == null) {
            instance.settings = new GameSettings();
        }
        return instance.settings;
    }

    public Language getLanguage() {
        if (this.language == null) {
            this.language = new Language("English", "en");
        }
        return this.language;
    }

    public String getLanguageValue(boolean asCode) {
        // Unlike getLanguage, this makes no default: with no language set, both the code and the
        // name come back as an empty string.
        if (this.language == null) {
            return "";
        }
        return asCode ? this.language.getWeb() : this.language.getName();
    }

    public String getStoredLanguage() {
        return AppController.getInstance().getCache().readString(1);
    }

    public CardDeck getDeck() {
        return this.deck;
    }

    public boolean isReady() {
        return this.ready;
    }

    public String[] getTeamNames() {
        return this.teamNames;
    }

    public void setSettings(GameSettings settings) {
        this.settings = settings;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public String buildRootPath(String folderName) {
        return AppController.getInstance().getSiteUrl() + Deck.URL_PATH + AppController.getInstance().getResources().getString(R.string.return_) + folderName;
    }

    public String buildFolderPath(String folderName) {
        // Yields the root path, a slash, the folder index for the stored language and a trailing
        // slash.
        return String.format("%s/%s/", buildRootPath(folderName), Integer.valueOf(Deck.folderIndex(getStoredLanguage())));
    }

    // restricts the word query to the selected difficulties (1-based) and, if set, to unplayed words
    public String buildQuery() {
        // getLanguage supplies the table prefix, so with no language set the query reads from
        // en_taboom_words.
        String sql = String.format("SELECT * FROM %s ", instance.getLanguage().getWeb() + "_taboom_words");
        if (getSettings().isDiffFiltered()) {
            int activeCount = 0;
            int activeDiff = 0;
            int filteredOutDiff = 0;
            for (int i = 0; i < settings.getDiffFilter().length; i++) {
                if (settings.getDiffFilter()[i]) {
                    activeCount++;
                    activeDiff = i + 1;
                } else {
                    filteredOutDiff = i + 1;
                }
            }
            // With filter {true, false, true}, two slots are on and the one turned off is 2, which
            // gives WHERE diff != 2. With {false, true, false}, one slot is on and the result is
            // WHERE diff = 2.
            if (activeCount == 1) {
                sql = sql + String.format(Locale.getDefault(), "WHERE %s = %d", "diff", Integer.valueOf(activeDiff));
            } else {
                sql = sql + String.format(Locale.getDefault(), "WHERE %s != %d", "diff", Integer.valueOf(filteredOutDiff));
            }
            if (getSettings().isOnlyNew()) {
                // Here onlyNew adds a second condition after the difficulty one; in the branch
                // below it is the only condition.
                sql = sql + String.format(Locale.getDefault(), " AND %s = 0", "played");
            }
        } else if (getSettings().isOnlyNew()) {
            sql = sql + String.format(Locale.getDefault(), " WHERE %s = 0", "played");
        }
        return sql;
    }

    public String getTable() {
        // A non-empty override wins. Otherwise this returns the language code, or an empty string
        // when no language is set.
        return this.tableOverride.equals("") ? getLanguageValue(true) : this.tableOverride;
    }

    public void setTableOverride(String table) {
        this.tableOverride = table;
    }

    public Card getCurrentCard() {
        return this.currentCard;
    }

    public String getDatabasePassword() {
        return this.serverUrl;
    }

    public String getDatabasePath() {
        return this.databasePath;
    }

    public void setDatabasePath(String path) {
        this.databasePath = path;
    }

    public void loadDeck(ArrayList<Card> list) {
        CardDeck oldDeck = this.deck;
        if (oldDeck != null) {
            // The old list is cleared in place, so anything else that holds that list object sees
            // it empty.
            oldDeck.clear();
        }
        this.deck = new CardDeck(list);
    }

    public void setCurrentCard(Card currentCard) {
        this.currentCard = currentCard;
    }

    // row 0: all words, row 1: unplayed words; one count per difficulty
    public void loadCounts() {
        this.wordCounts = new int[2][];
        // Each row holds one count per difficulty, read from the cache with the played filter off
        // and then on.
        this.wordCounts[0] = AppController.getInstance().getCache().getWordCountsByDifficulty(Boolean.FALSE);
        this.wordCounts[1] = AppController.getInstance().getCache().getWordCountsByDifficulty(Boolean.TRUE);
    }

    public int getSelectedCount() {
        // Sums the selected difficulties from the row picked by onlyNew: counts {10, 20, 30}
        // with filter {true, false, true} give 40. Each row needs an entry per filter slot.
        if (this.wordCounts == null || this.wordCounts.length < 1) {
            return 0;
        }
        int row = getSettings().isOnlyNew() ? 1 : 0;
        int total = 0;
        if (this.wordCounts[row] == null) {
            return 0;
        }
        for (int i = 0; i < getSettings().getDiffFilter().length; i++) {
            if (getSettings().getDiffFilter()[i]) {
                total += this.wordCounts[row][i];
            }
        }
        return total;
    }

    public int[] getCountRow() {
        if (this.wordCounts == null || this.wordCounts.length < 1) {
            return null;
        }
        // Returns the same row that getSelectedCount sums, or null before loadCounts has run.
        return getSettings().isOnlyNew() ? this.wordCounts[1] : this.wordCounts[0];
    }
}
