package tw.torrevex.core.db;

/**
 * The rows of a query, read one at a time from the first.
 */
public interface Cursor {

    boolean moveToFirst();

    boolean moveToNext();

    boolean isAfterLast();

    /** Column values by 0-based index; a NULL value reads as 0 or null. */
    int getInt(int column);

    String getString(int column);

    /**
     * ContactImporter closes the cursor in a finally block, so it is closed even on an early
     * return.
     */
    void close();
}
