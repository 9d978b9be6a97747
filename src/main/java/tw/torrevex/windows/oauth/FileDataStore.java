/*
 * Keeps a key-value map in memory and persists it to one file per id. The constructor loads the
 * whole serialized map, or creates the file holding an empty map, and every save rewrites the
 * entire map.
 */
package tw.torrevex.windows.oauth;

import com.google.api.client.util.IOUtils;
import com.google.api.client.util.store.AbstractMemoryDataStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

public final class FileDataStore<V extends Serializable> extends AbstractMemoryDataStore<V> {

    private final File file;

    FileDataStore(FileStoreFactory dataStoreFactory, File directory, String id)
            throws IOException {
        super(dataStoreFactory, id);
        file = new File(directory, id);
        // A symbolic link is refused before the file is created or read.
        if (IOUtils.isSymbolicLink(file)) {
            throw new IOException("unable to use a symbolic link: "
                    + file);
        }
        // createNewFile returns true only when the file did not exist. In that case the new store
        // is written out empty at once, so later opens can deserialize it.
        if (file.createNewFile()) {
            keyValueMap = new HashMap<>();
            save();
        } else {
            keyValueMap = IOUtils.deserialize(new FileInputStream(file));
        }
    }

    /**
     * 將整個對應表寫入檔案。
     */
    @Override
    public void save() throws IOException {
        IOUtils.serialize(keyValueMap, new FileOutputStream(file));
    }
}
