package tw.torrevex.dictionary;

import java.io.File;
import java.io.IOException;

import tw.torrevex.core.Logger;
import tw.torrevex.core.db.Database;

/**
 * Where the dictionary finds its data files and the user database.
 */
public interface DictionaryProvider {

    Logger getLogger();

    /** The folder that holds phrases.tab/.idx, phrases_sug.tab/.idx and words.tab/.idx. */
    File getDataDirectory();

    /** Opens the user database. */
    void open() throws IOException;

    /** The user database opened by {@link #open()}, or null. */
    Database getDatabase();

    /**
     * Pairs with open(). ContactImporter accepts a null database and then imports every name as
     * new.
     */
    void close();
}
