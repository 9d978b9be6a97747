/*
 * Checks that the desktop can browse and opens the URL; any failure goes into the caller's
 * one-element array instead of being thrown, so the result can be read after the task has run on
 * another thread.
 */
package tw.torrevex.windows.oauth;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

/**
 * 以 {@code Desktop.browse} 開啟網址；失敗時將例外存入 {@code failure[0]}。
 */
final class BrowseTask implements Runnable {

    /**
     * This array is shared with the caller. Only slot 0 is written, and it stays null on success.
     */
    private IOException[] failure;
    private String url;

    BrowseTask(IOException[] failure,
               String url) {
        this.failure = failure;
        this.url = url;
    }

    @Override
    public void run() {
        try {
            if (!Desktop.isDesktopSupported()
                    || !Desktop.getDesktop()
                               .isSupported(Desktop.Action.BROWSE)) {
                failure[0] = new IOException(
                        "No default browser is available on this system");
                return;
            }
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception e) {
            failure[0] = new IOException(
                    "Could not open the browser: " + e, e);
        }
    }
}
