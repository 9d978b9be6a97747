package tw.torrevex.windows.oauth;

import com.google.api.client.util.C;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

public final class FileDataStore<V extends Serializable> extends com.google.api.client.util.b.c<V> {

    private final File file;

    FileDataStore(FileStoreFactory dataStoreFactory, File directory, String id)
            throws IOException {
        super(dataStoreFactory, id);
        // The id is used directly as the file name inside the directory.
        file = new File(directory, id);
        if (C.a(file)) {
            throw new IOException("unable to use a symbolic link: "
                    + file);
        }
        // A new file is written right away with an empty map, so a later load never reads a
        // zero-length file.
        if (file.createNewFile()) {
            a = new HashMap<>();
            b();
        } else {
            a = C.a(new FileInputStream(file));
        }
    }

    /**
     * 將整個對應表寫入檔案。
     */
    @Override
    public void b() throws IOException {
        // Rewrites the whole file with the full map on every save; there are no partial updates.
        C.a(a, new FileOutputStream(file));
    }
}
