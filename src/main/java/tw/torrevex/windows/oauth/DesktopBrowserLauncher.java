/*
 * Opens the URL by running a BrowseTask on the Swing event thread, then rethrows any failure the
 * task stored in the shared array.
 */
package tw.torrevex.windows.oauth;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * 在事件排程執行緒上開啟預設瀏覽器（若目前即為事件排程執行緒則直接執行）。
 */
public final class DesktopBrowserLauncher implements BrowserLauncher {

    @Override
    public void launch(String url) throws IOException {
        final IOException[] failure = new IOException[1];
        Runnable browse = new BrowseTask(failure, url);

        if (SwingUtilities.isEventDispatchThread()) {
            browse.run();
        } else {
            try {
                // This blocks until the task has run, so failure[0] is read only after the task
                // had its chance to write it.
                SwingUtilities.invokeAndWait(browse);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before converting to IOException, so callers can
                // still see it.
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while opening the browser", e);
            } catch (InvocationTargetException e) {
                throw new IOException("Could not open the browser", e.getCause());
            }
        }

        if (failure[0] != null) {
            throw failure[0];
        }
    }

}
