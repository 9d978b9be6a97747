/*
 * Opens an existing SQLite file through UserDatabase without creating tables, and exposes only raw
 * queries and closing.
 */
package tw.torrevex.windows.db;

import java.io.File;
import java.sql.SQLException;

import tw.torrevex.core.db.Cursor;

/**
 * 讀取外部的詞庫檔 (SQLite)，不建立任何資料表。
 */
public final class DatabaseFile {
    private final UserDatabase database;

    public DatabaseFile(File file) throws SQLException {
        // false skips every CREATE TABLE, so the file is read as it is.
        database = new UserDatabase(file, false);
    }

    public Cursor query(String sql) {
        return database.rawQuery(sql, null);
    }

    public void close() {
        database.close();
    }
}
