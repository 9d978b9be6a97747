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

    /**
     * Opens a link; tests put their own in place to see which link is opened.
     */
    public interface Browser {
        void browse(URI uri) throws IOException;
    }

    private static Browser browser = BrowserUtils::browseWithDesktop;

    private BrowserUtils() {
    }

    /**
     * @param newBrowser the browser to use; null puts the desktop browser back
     */
    public static void setBrowser(Browser newBrowser) {
        browser = newBrowser != null ? newBrowser : BrowserUtils::browseWithDesktop;
    }

    /**
     * 以預設瀏覽器開啟連結; a failure is logged, not thrown.
     */
    public static void openUrl(String url) {
        try {
            browser.browse(new URI(url));
        } catch (IOException | URISyntaxException | RuntimeException ex) {
            FileLogger.logTagged("BrowserUtils", "Cannot open " + url + ": " + ex);
        }
    }

    private static void browseWithDesktop(URI uri) throws IOException {
        if (!Desktop.isDesktopSupported()
                || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            throw new IOException("No desktop browser on this system");
        }
        Desktop.getDesktop().browse(uri);
    }
}
