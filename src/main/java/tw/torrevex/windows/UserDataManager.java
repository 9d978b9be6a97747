/*
 * Supplies the dictionary layer with the shared file logger, a data directory taken from the
 * settings version directory, and a UserDatabase opened on the migrated user_words_phrases.db
 * file. open() must run before getDatabase() returns a database.
 */
package tw.torrevex.windows;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import tw.torrevex.dictionary.DictionaryProvider;
import tw.torrevex.windows.db.UserDatabase;

/**
 * Manage the data folder and the user database of the app
 */
public final class UserDataManager implements DictionaryProvider {

    private static UserDataManager instance;

    private File dbFile;

    private UserDatabase database;

    public static UserDataManager getInstance() {
        if (instance == null) instance = new UserDataManager();
        return instance;
    }

    /**
     * 傳回記錄檔
     * @return the log file logger
     */
    @Override
    public FileLogger getLogger() { return FileLogger.instance; }

    /**
     * This must not be null
     *
     * @return the data directory
     */
    @Override
    public File getDataDirectory() {
        return new File(SettingsManager.getInstance().getVersionDir());
    }

    @Override
    public void open() throws IOException {
        try {
            // The file path is resolved once and kept, so later open() calls reuse it.
            if (dbFile == null) {
                // 使用者字詞資料庫檔案
                dbFile = AppUtils.getMigratedFile("user_words_phrases.db");
            }
            database = new UserDatabase(dbFile);
        } catch (SQLException ex) {
            // SQLException is wrapped as an IOException that names the file's absolute path.
            throw new IOException("Cannot open: " + dbFile.getAbsolutePath(), ex);
        }
    }

    /**
     * Close
     */
    @Override
    public void close() {
        // Nulling the field makes a second close() a no-op, and getDatabase() returns null until
        // open() runs again.
        if (database != null) {
            database.close();
            database = null;
        }
    }

    @Override
    public UserDatabase getDatabase() { return database; }
}
