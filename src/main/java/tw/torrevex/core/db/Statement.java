package tw.torrevex.core.db;

/**
 * A compiled SQL statement with 1-based {@code ?} parameters, run again after new bindings.
 */
public interface Statement {

    void bindString(int index, String value);

    /**
     * Indices start at 1, as with the other bind methods.
     */
    void bindLong(int index, long value);

    void bindNull(int index);

    void clearBindings();

    void execute();

    void close();
}
