/*
 * Resolves and prepares one directory, then passes it to every FileDataStore it creates, one file
 * per store id.
 */
package tw.torrevex.windows.oauth;

import com.google.api.client.util.IOUtils;
import com.google.api.client.util.store.AbstractDataStoreFactory;
import com.google.api.client.util.store.DataStore;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

/**
 * 每個 id 一個檔案的資料儲存工廠；資料夾不可為符號連結，不存在時會建立。
 */
public final class FileStoreFactory extends AbstractDataStoreFactory {

    private final File directory;

    public FileStoreFactory(File directory) throws IOException {
        // This reassigns the parameter; the field receives the canonical path.
        directory = directory.getCanonicalFile();
        if (IOUtils.isSymbolicLink(directory)) {
            throw new IOException("unable to use a symbolic link: "
                    + directory);
        }
        // An existing directory is accepted as it is; a missing one is created together with any
        // missing parents.
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("unable to create directory: "
                    + directory);
        }
        this.directory = directory;
    }

    @Override
    protected <V extends Serializable> DataStore<V> createDataStore(String id) throws IOException {
        return new FileDataStore<V>(this, directory, id);
    }
}
