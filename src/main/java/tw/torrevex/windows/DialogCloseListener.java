package tw.torrevex.windows;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Releases the waiting caller when the dialog is closed.
 */
final class DialogCloseListener extends WindowAdapter {
    private MessageDialog dialog;

    DialogCloseListener(MessageDialog dialog) { this.dialog = dialog; }

    @Override
    public void windowClosed(WindowEvent e) {
        // windowClosed fires after dispose(), which both the OK button and the close box lead to.
        dialog.closedLatch.countDown(); // releases waitForClose()'s await()
    }
}
