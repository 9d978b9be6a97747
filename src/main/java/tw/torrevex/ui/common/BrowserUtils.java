package tw.torrevex.ui.common;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import tw.torrevex.windows.FileLogger;

/**
 * Opens links in the default browser.
 */
public final class BrowserUtils {

    private BrowserUtils() {
    }

    /**
     * 以預設瀏覽器開啟連結; a failure is logged, not thrown.
     */
    public static void openUrl(String url) {
        // A malformed link, a missing desktop and a failed browse all end in one log line. Nothing
        // reaches the caller.
        try {
            browseWithDesktop(new URI(url));
        } catch (IOException | URISyntaxException | RuntimeException ex) {
            FileLogger.logTagged("BrowserUtils", "Cannot open " + url + ": " + ex);
        }
    }

    private static void browseWithDesktop(URI uri) throws IOException {
        // isDesktopSupported is checked first because getDesktop() throws on a system without a
        // desktop.
        if (!Desktop.isDesktopSupported()
                || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            throw new IOException("No desktop browser on this system");
        }
        Desktop.getDesktop().browse(uri);
    }
}
