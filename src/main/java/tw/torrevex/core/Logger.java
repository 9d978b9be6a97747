package tw.torrevex.core;

/**
 * Log output of the engine, by level; the Windows side writes it to a file ({@code FileLogger}).
 */
public interface Logger {

    /**
     * The levels run from verbose to error; the overloads with a throwable take a prefix in place
     * of a message.
     */
    void verbose(String tag, String msg);

    void debug(String tag, String msg);

    void debug(String tag, String prefix, Throwable t);

    void info(String tag, String msg);

    void info(String tag, String prefix, Throwable t);

    void warning(String tag, String msg);

    void error(String tag, String prefix);

    void error(String tag, String prefix, Throwable t);
}
