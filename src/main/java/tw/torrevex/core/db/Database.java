package tw.torrevex.core.db;

/**
 * The user database as the engine uses it: queries, updates and compiled statements.
 */
public interface Database {

    /** Runs a query with {@code ?} arguments; {@code args} may be null. */
    Cursor rawQuery(String sql, String[] args);

    /** SELECT columns FROM table WHERE selection, with optional GROUP BY, HAVING and ORDER BY. */
    Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy);

    /**
     * Runs SQL that returns no rows; the overload below also takes values for its ? arguments.
     */
    void execSQL(String sql);

    void execSQL(String sql, Object[] args);

    /**
     * Each compiled statement keeps its own bindings and has its own close().
     */
    Statement compileStatement(String sql);

    /** Deletes the rows matching {@code whereClause} and returns how many there were. */
    int delete(String table, String whereClause, String[] whereArgs);
}
