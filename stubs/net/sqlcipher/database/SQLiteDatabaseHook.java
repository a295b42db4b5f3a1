// Stand-in for SQLCipher's database hook (not a rebuild of it): a type only, the app passes null.
package net.sqlcipher.database;

/**
 * No preKey or postKey methods, unlike SQLCipher's hook.
 */
public interface SQLiteDatabaseHook {
}
