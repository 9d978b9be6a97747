/*
 * Implements the app's Database interface over one SQLite JDBC connection. By default it creates
 * any missing tables when it opens. Every query copies its whole result into a RowCursor before
 * the prepared statement closes. Each method turns a SQLException into an IllegalStateException
 * whose message starts with the SQL, so callers deal only with unchecked errors.
 */
package tw.torrevex.windows.db;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import tw.torrevex.core.db.Cursor;
import tw.torrevex.core.db.Database;
import tw.torrevex.core.db.Statement;

/**
 * 使用者字詞資料庫 (SQLite)。開啟時建立缺少的資料表：user_word、user_phrase 與
 * user_phrase_2 ~ user_phrase_8，欄位依 Dictionary 與 PhraseTableBuilder 讀寫的順序。
 */
public class UserDatabase implements Database {

    final Connection connection;

    public UserDatabase(File file) throws SQLException {
        this(file, true);
    }

    UserDatabase(File file, boolean createTables) throws SQLException {
        connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
        try (java.sql.Statement statement = connection.createStatement()) {
            // Makes SQLite wait up to 5000 ms for a lock held by another connection instead of
            // failing at once with a busy error.
            statement.execute("PRAGMA busy_timeout=5000");
            if (createTables) {
                statement.execute("CREATE TABLE IF NOT EXISTS user_word "
                        + "(word TEXT, icmcvwsn TEXT, time_grid INTEGER, usage_cnt INTEGER)");
                statement.execute("CREATE TABLE IF NOT EXISTS user_phrase "
                        + "(phrase TEXT, time_grid INTEGER, usage_cnt INTEGER, type TEXT)");
                // Creates one table for each phrase length from 2 to 8, seven tables in all. For
                // length 2 the columns are phrase, time_grid, usage_cnt, i1, m1, v1, s1, i2, m2,
                // v2, s2 and type, twelve in total.
                for (int length = 2; length <= 8; length++) {
                    StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS user_phrase_")
                            .append(length).append(" (phrase TEXT, time_grid INTEGER, usage_cnt INTEGER");
                    // 每個字四個注音欄位：聲母 i、介音 m、韻母 v、聲調 s
                    for (int i = 1; i <= length; i++) {
                        sql.append(", i").append(i).append(" TEXT, m").append(i).append(" TEXT, v")
                                .append(i).append(" TEXT, s").append(i).append(" TEXT");
                    }
                    statement.execute(sql.append(", type TEXT)").toString());
                }
            }
        }
    }

    @Override
    public Cursor rawQuery(String sql, String[] args) {
        // Every argument is bound as a string at 1-based positions. A null args array binds
        // nothing.
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; args != null && i < args.length; i++) {
                statement.setString(i + 1, args[i]);
            }
            // RowCursor reads all rows before the try block closes the statement, which is why the
            // returned cursor can still be read.
            return new RowCursor(statement.executeQuery());
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    @Override
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        // Table, column list and clauses are pasted into the SQL text as given; only selectionArgs
        // are bound. For example, table user_word, columns word and usage_cnt, selection word=?
        // and order usage_cnt DESC give SELECT word,usage_cnt FROM user_word WHERE word=? ORDER BY
        // usage_cnt DESC.
        StringBuilder sql = new StringBuilder("SELECT ")
                .append(columns == null ? "*" : String.join(",", columns)).append(" FROM ").append(table);
        if (selection != null) sql.append(" WHERE ").append(selection);
        if (groupBy != null) sql.append(" GROUP BY ").append(groupBy);
        if (having != null) sql.append(" HAVING ").append(having);
        if (orderBy != null) sql.append(" ORDER BY ").append(orderBy);
        return rawQuery(sql.toString(), selectionArgs);
    }

    @Override
    public void execSQL(String sql) {
        execSQL(sql, null);
    }

    @Override
    public void execSQL(String sql, Object[] args) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; args != null && i < args.length; i++) {
                Object value = args[i];
                // StringBuilder and other CharSequence values are bound as their String text.
                // Other values go to setObject unchanged, and null binds SQL NULL.
                statement.setObject(i + 1, value instanceof CharSequence ? value.toString() : value);
            }
            statement.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    @Override
    public Statement compileStatement(String sql) {
        try {
            // The prepared statement stays open after this method returns; it is released only
            // when the caller closes the returned Statement.
            return new CompiledStatement(connection.prepareStatement(sql));
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        // A null whereClause deletes every row of the table. The return value is the number of
        // rows removed.
        String sql = "DELETE FROM " + table + (whereClause == null ? "" : " WHERE " + whereClause);
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; whereArgs != null && i < whereArgs.length; i++) {
                statement.setString(i + 1, whereArgs[i]);
            }
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    public void close() {
        try {
            // Errors while closing are dropped, so close never throws.
            connection.close();
        } catch (SQLException e) {
            // 關閉失敗不影響後續
        }
    }

    /** A compiled statement over a JDBC prepared statement. */
    private static final class CompiledStatement implements Statement {
        private final PreparedStatement statement;

        CompiledStatement(PreparedStatement statement) {
            this.statement = statement;
        }

        @Override
        public void bindString(int index, String value) {
            run(() -> statement.setString(index, value));
        }

        @Override
        public void bindLong(int index, long value) {
            run(() -> statement.setLong(index, value));
        }

        @Override
        public void bindNull(int index) {
            // Types.NULL is the generic SQL NULL type code, used because no column type is known
            // here.
            run(() -> statement.setNull(index, Types.NULL));
        }

        @Override
        public void clearBindings() {
            run(statement::clearParameters);
        }

        @Override
        public void execute() {
            run(statement::execute);
        }

        @Override
        public void close() {
            run(statement::close);
        }

        private interface SqlAction {
            void run() throws SQLException;
        }

        private static void run(SqlAction action) {
            try {
                action.run();
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }
}
