package tw.torrevex.ui.widgets;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * 文字標籤; long text wraps at the label's width unless wrapping is turned off.
 */
public final class TextLabel extends Widget<TextLabel> {
    private final JLabel label;
    private final String text;
    private boolean wrapping = true;
    /**
     * -1 means no width was set. The text then breaks only at its own line breaks.
     */
    private int width = -1;

    public TextLabel(String text) {
        this(text, (byte) SwingConstants.LEADING);
    }

    /**
     * @param alignment the horizontal alignment, a SwingConstants value (0 is centered)
     */
    public TextLabel(String text, byte alignment) {
        this.text = text == null ? "" : text;
        // The label starts empty, and showText fills it once the fields are set.
        label = new JLabel("", alignment);
        addPart(label);
        setSizedPart(label);
        showText();
    }

    public TextLabel setWrapping(boolean wrapping) {
        this.wrapping = wrapping;
        showText();
        return this;
    }

    @Override
    public TextLabel setWidth(int width) {
        // The width is stored before showText, so the HTML width and the fixed height use the new
        // value.
        this.width = width;
        showText();
        return super.setWidth(width);
    }

    private void showText() {
        if (!wrapping) {
            // Without wrapping the text is set as it is, and a \n does not break the line.
            label.setText(text);
            return;
        }
        // & is replaced first, so the entities added after it are not escaped twice. For example,
        // "a<b\nc" becomes "a&lt;b<br>c".
        String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\n", "<br>");
        // An HTML label only wraps at a width given in its style.
        label.setText(width > 0
                ? "<html><div style='width:" + width + "px'>" + escaped + "</div></html>"
                : "<html>" + escaped + "</html>");
        if (width > 0) {
            // The UI delegate measures the HTML at the set width, so 200 gives the height of the
            // text wrapped at 200 px. Without a UI, the plain preferred height is used.
            fixSize(label, width, label.getUI() == null ? label.getPreferredSize().height
                    : label.getUI().getPreferredSize(label).height);
        }
    }
}
