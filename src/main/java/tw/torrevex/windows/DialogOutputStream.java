package tw.torrevex.windows;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import javax.swing.SwingUtilities;

/**
 * Console output of the settings app, shown in a message dialog (outside the
 * portable mode there is no console to read it in). Output is shown a line at a time.
 */
final class DialogOutputStream extends OutputStream {
    /**
     * Bytes since the last flush; a partial line waits here until a newline or an explicit flush.
     */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    /**
     * Never trimmed, so each update shows the whole output so far.
     */
    private final StringBuilder shown = new StringBuilder();
    // Used on the Swing thread only.
    private MessageDialog dialog;

    @Override
    public synchronized void write(int b) {
        pending.write(b);
        if (b == '\n') {
            flush();
        }
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) {
        pending.write(b, off, len);
        // One flush is enough: it takes every pending byte, including lines after this newline.
        for (int i = off; i < off + len; i++) {
            if (b[i] == '\n') {
                flush();
                return;
            }
        }
    }

    @Override
    public synchronized void flush() {
        if (pending.size() == 0) {
            return;
        }
        // PrintStream encodes with the platform charset.
        shown.append(pending.toString(Charset.defaultCharset()));
        pending.reset();
        // Copied now because shown keeps growing before the Swing thread runs the task.
        final String text = shown.toString();
        SwingUtilities.invokeLater(() -> showText(text));
    }

    private void showText(String text) {
        // A closed dialog is not reused: the next output opens a new one.
        if (dialog == null || dialog.closedLatch.getCount() == 0) {
            dialog = new MessageDialog(SettingsApp.getWindow(), MessageType.NONE, "輸出訊息", text);
            dialog.show();
        } else {
            dialog.setMessage(text);
        }
    }
}
