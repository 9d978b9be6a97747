package tw.torrevex.ui.widgets;

import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import tw.torrevex.ui.common.Action;

/**
 * 動作按鈕. With a result listener the action runs off the Swing thread while the
 * button stays disabled, and the listener hears how it ended.
 */
public final class ActionButton extends Widget<ActionButton> {

    /**
     * Told on the Swing thread when an action run off the Swing thread has ended.
     */
    public interface ResultListener {
        /**
         * @param button the button that started the action
         * @param error  what the action threw, or null
         */
        void actionFinished(ActionButton button, Throwable error);
    }

    private final JButton button;
    private final Action action;
    private final ResultListener resultListener;

    public ActionButton(String label, Action action) {
        this(label, action, null, (byte) SwingConstants.CENTER);
    }

    public ActionButton(String label, Action action, ResultListener resultListener) {
        this(label, action, resultListener, (byte) SwingConstants.CENTER);
    }

    /**
     * @param alignment the horizontal alignment of the text, a SwingConstants value (0 is centered)
     */
    public ActionButton(String label, Action action, byte alignment) {
        this(label, action, null, alignment);
    }

    /**
     * Every constructor ends here. A multi-line label takes its HTML alignment from the same value
     * that aligns the button.
     */
    private ActionButton(String label, Action action, ResultListener resultListener, byte alignment) {
        this.action = action;
        this.resultListener = resultListener;
        button = new JButton(toButtonText(label, alignment));
        button.setHorizontalAlignment(alignment);
        button.addActionListener(event -> run());
        addPart(button);
        setSizedPart(button);
    }

    // A label of several lines becomes HTML, the only way a Swing button shows line breaks.
    private static String toButtonText(String label, byte alignment) {
        if (label == null || !label.contains("\n")) {
            return label;
        }
        // Only CENTER gives centered HTML lines. Every other alignment value lays them out to the
        // left.
        String align = alignment == SwingConstants.CENTER ? "center" : "left";
        // & is replaced first, so the &lt; and &gt; added after it are not escaped twice. For
        // example, "a<b\nc" becomes "a&lt;b<br>c".
        return "<html><div style='text-align:" + align + "'>"
                + label.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                        .replace("\n", "<br>")
                + "</div></html>";
    }

    /**
     * Without a listener the action runs on the Swing thread and holds it until done. With a
     * listener the button stays disabled after the run, and the listener re-enables it, e.g.
     * through setButtonEnabled.
     */
    private void run() {
        if (resultListener == null) {
            action.perform();
            return;
        }
        button.setEnabled(false);
        new Thread(() -> {
            Throwable error = null;
            try {
                action.perform();
            } catch (Throwable t) {
                error = t;
            }
            final Throwable result = error;
            // The lambda can only capture an effectively final variable, so the result is copied
            // into one first.
            SwingUtilities.invokeLater(() -> resultListener.actionFinished(this, result));
        }, "ActionButton").start();
    }

    public void setButtonEnabled(boolean enabled) {
        button.setEnabled(enabled);
    }
}
