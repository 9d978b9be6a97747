package tw.torrevex.windows;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.util.concurrent.CountDownLatch;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * Non-modal Swing dialog that shows an operation status.
 *
 * {@code waitForClose()} shows the hidden OK button and, when called from a
 * thread other than the EDT, blocks that thread on a latch until the user
 * closes the dialog. If called on the EDT, it shows the dialog non-modally and
 * returns.
 */
public final class MessageDialog {

    private final JDialog dialog;
    private final JLabel messageLabel;
    private final JButton okButton;
    /**
     * Counted down once by DialogCloseListener when the window is closed.
     */
    final CountDownLatch closedLatch = new CountDownLatch(1);

    /**
     * @param type    severity; mapped to a standard option pane icon
     *                (NONE = icon-less plain message)
     * @param title   dialog window title
     * @param message body text; wrapped in HTML so embedded \n breaks correctly
     */
    public MessageDialog(Window owner, MessageType type, String title, String message) {
        // Modeless, so showing it never blocks; waitForClose() gives blocking via the latch.
        dialog = new JDialog(owner, title, Dialog.ModalityType.MODELESS);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        messageLabel = new JLabel(toHtml(message));
        messageLabel.setVerticalAlignment(SwingConstants.TOP);

        // Gaps and borders use scaleValue so the spacing scales with display scaling.
        JPanel body = new JPanel(new BorderLayout(AppUtils.scaleValue(10), AppUtils.scaleValue(10)));
        body.setBorder(BorderFactory.createEmptyBorder(AppUtils.scaleValue(15), AppUtils.scaleValue(15), AppUtils.scaleValue(10), AppUtils.scaleValue(15)));

        Icon icon = switch (type) {
            case INFO -> UIManager.getIcon("OptionPane.informationIcon");
            case WARNING -> UIManager.getIcon("OptionPane.warningIcon");
            case ERROR -> UIManager.getIcon("OptionPane.errorIcon");
            case NONE -> null;
        };
        if (icon != null) {
            JLabel iconLabel = new JLabel(icon);
            iconLabel.setVerticalAlignment(SwingConstants.TOP);
            body.add(iconLabel, BorderLayout.WEST);
        }
        body.add(messageLabel, BorderLayout.CENTER);

        okButton = new JButton("OK");
        okButton.setVisible(false); // hidden until waitForClose()
        // dispose() fires windowClosed, which releases the latch.
        okButton.addActionListener(e -> dialog.dispose());
        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
        buttonPane.setBorder(BorderFactory.createEmptyBorder(0, AppUtils.scaleValue(10), AppUtils.scaleValue(10), AppUtils.scaleValue(10)));
        buttonPane.add(Box.createHorizontalGlue());
        buttonPane.add(okButton);
        buttonPane.add(Box.createHorizontalGlue());

        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(body, BorderLayout.CENTER);
        dialog.getContentPane().add(buttonPane, BorderLayout.SOUTH);
        // Fixed preferred size; long messages are not grown to fit.
        dialog.getContentPane().setPreferredSize(new Dimension(AppUtils.scaleValue(360), AppUtils.scaleValue(160)));
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        dialog.addWindowListener(new DialogCloseListener(this));
    }

    private static String toHtml(String text) {
        String s = text == null ? "" : text;
        // Preserve explicit newlines by converting to <br>; escape minimal HTML.
        String escaped = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
        return "<html>" + escaped + "</html>";
    }

    public void show() {
        runOnEventThread(() -> dialog.setVisible(true));
    }

    public void setMessage(String text) {
        runOnEventThread(() -> messageLabel.setText(toHtml(text)));
    }

    /**
     * Block the current thread until the user closes the dialog.
     *
     * If called from a non-EDT thread, ensures the dialog is visible, shows the
     * OK button, and parks the caller on a latch until user confirms close.
     * If called from the EDT, returns immediately.
     */
    public void waitForClose() {
        runOnEventThread(() -> {
            okButton.setVisible(true);
            if (!dialog.isVisible()) dialog.setVisible(true);
            dialog.getRootPane().setDefaultButton(okButton);
            okButton.requestFocusInWindow();
        });
        // Waiting on the EDT would freeze the UI and the close event could never arrive.
        if (SwingUtilities.isEventDispatchThread()) return; // no barrier on EDT
        try {
            // If the dialog closed before this call, the latch is already at zero and await
            // returns at once.
            closedLatch.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    private static void runOnEventThread(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) r.run();
        else {
            // Runs synchronously off the EDT; exceptions thrown inside the task are discarded, an
            // interrupt is kept for the caller.
            try { SwingUtilities.invokeAndWait(r); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            catch (Exception ignored) { }
        }
    }
}
