// Stand-in for SQLCipher's SQLiteOpenHelper (not a rebuild of it): it wraps the platform's
// android.database.sqlite.SQLiteOpenHelper and hands onCreate/onUpgrade through with a wrapping
// net.sqlcipher SQLiteDatabase. No encryption here: the passphrase is taken and not used.
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {
    private final android.database.sqlite.SQLiteOpenHelper helper;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        this.helper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
            }
        };
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * Wraps the helper's cached platform database in a new object per call, where SQLCipher
     * returns the same one; closing any wrapper closes it for all.
     */
    public SQLiteDatabase getWritableDatabase(String password) {
        return new SQLiteDatabase(this.helper.getWritableDatabase());
    }

    public void close() {
        this.helper.close();
    }
}
