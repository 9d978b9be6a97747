package tw.torrevex.ui.widgets;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;

import tw.torrevex.ui.common.BrowserUtils;

/**
 * Shows an HTML page; its links open in the browser.
 */
public final class HtmlView {
    private final String html;
    private final JEditorPane pane = new JEditorPane();

    public HtmlView(String html) {
        // A null page becomes empty, so reload never sets null text.
        this.html = html == null ? "" : html;
        pane.setContentType("text/html");
        pane.setEditable(false);
        pane.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        pane.addHyperlinkListener(event -> {
            if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                // getDescription is the href exactly as written in the page. If it cannot be
                // opened, openUrl only logs the failure.
                BrowserUtils.openUrl(event.getDescription());
            }
        });
        reload();
    }

    /**
     * Renders the page again, e.g. with the colors of a new look and feel.
     */
    public void reload() {
        pane.setText(html);
        // The caret goes back to the start, so a reloaded page shows its top.
        pane.setCaretPosition(0);
    }

    JComponent getComponent() {
        return pane;
    }
}
