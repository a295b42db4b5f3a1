// Stand-in for SQLCipher's SQLiteDatabase (not a rebuild of it): every call is handed on to the
// platform's android.database.sqlite.SQLiteDatabase. No encryption here: passphrases are taken and
// not used.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class SQLiteDatabase {
    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;

    private final android.database.sqlite.SQLiteDatabase database;

    // The app only passes null for it.
    public interface CursorFactory {
    }

    /**
     * The factory is dropped and the file is opened as plain SQLite, so a file that SQLCipher
     * encrypted cannot be read here.
     */
    public SQLiteDatabase(String path, char[] password, CursorFactory factory, int flags) {
        this(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags));
    }

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    // SQLCipher loads its native libraries here; the platform database needs none.
    public static void loadLibs(Context context) {
    }

    /**
     * The factory and hook go unused; SQLCipher calls the hook's preKey and postKey around keying.
     */
    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags, SQLiteDatabaseHook hook) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags));
    }

    public int getVersion() {
        return this.database.getVersion();
    }

    public void setVersion(int version) {
        this.database.setVersion(version);
    }

    public void rawExecSQL(String sql) {
        this.database.execSQL(sql);
    }

    public void execSQL(String sql) {
        this.database.execSQL(sql);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return this.database.rawQuery(sql, selectionArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return this.database.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return this.database.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return this.database.delete(table, whereClause, whereArgs);
    }

    public void beginTransaction() {
        this.database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        this.database.setTransactionSuccessful();
    }

    public void endTransaction() {
        this.database.endTransaction();
    }

    public boolean isOpen() {
        return this.database.isOpen();
    }

    public void close() {
        this.database.close();
    }
}
