/*
 * Wraps an SQLCipher database handle that openEncrypted creates and every other method uses, so
 * openEncrypted must run before the others. closeDatabase closes the handle and sets the field to
 * null, which means any later call needs a new openEncrypted. runSetupScripts ends by closing.
 */
package fou.by.com.taboom.ui;

import net.sqlcipher.database.SQLiteDatabase;

import fou.by.com.taboom.game.GameState;

/**
 * Simple class that separates work with database from everything else
 */

public class EncryptedDatabase extends SQLiteDatabase {

    /**
     * Separate handle from the superclass instance: every method works on this field, never on
     * this object.
     */
    SQLiteDatabase database;

    public EncryptedDatabase() {
        super("", "net.sqlcipher".toCharArray(), null, 0);
    }

    // closes database
    public void closeDatabase(){
        database.close();
        database = null;
    }

    public int getPosition(){
        // Returns the schema version number stored in the opened database.
        return database.getVersion();
    }

    public void openEncrypted(String path, String passphrase){
        // Opens read-write with the given passphrase and replaces any handle already held.
        database = SQLiteDatabase.openDatabase(path, passphrase, null, OPEN_READWRITE, null);
    }

    public void setSchemaVersion(int verision){
        database.setVersion(verision);
    }

    // runs the setup statements held by GameState, then closes the database
    public void runSetupScripts(String path){
        // Each element is executed as a raw SQL statement, in list order.
        for (String query: GameState.getInstance().getTeamNames()) {
            database.rawExecSQL(query);
        }
        closeDatabase();
    }
}
