package tw.torrevex.ui.widgets;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

import tw.torrevex.windows.AppUtils;

/**
 * One item of a settings tab: its parts laid out left to right, with a top margin.
 * The setters return the widget itself so that calls can be chained.
 *
 * @param <T> the widget's own class
 */
public abstract class Widget<T extends Widget<T>> {
    /**
     * The row of parts; getComponent hands out this panel, so the tab lays out the panel, not the
     * widget.
     */
    private final JPanel holder = new JPanel();
    private JComponent sizedPart;
    private int columnSpan = 1;

    protected Widget() {
        holder.setLayout(new BoxLayout(holder, BoxLayout.X_AXIS));
        holder.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        holder.setOpaque(false);
    }

    /**
     * Adds a part after the ones already added.
     */
    protected final void addPart(JComponent part) {
        // The strut goes only between parts, so the first part starts flush left.
        if (holder.getComponentCount() > 0) {
            holder.add(Box.createHorizontalStrut(AppUtils.scaleValue(8)));
        }
        // Centred so that parts of different heights share one middle line.
        part.setAlignmentY(JComponent.CENTER_ALIGNMENT);
        holder.add(part);
    }

    /**
     * The part that setWidth and setHeight size.
     */
    protected final void setSizedPart(JComponent part) {
        sizedPart = part;
    }

    /**
     * The cast holds as long as each subclass names itself as T, as CodeField does.
     */
    @SuppressWarnings("unchecked")
    protected final T self() {
        return (T) this;
    }

    /**
     * Does nothing until setSizedPart has been called.
     */
    public T setWidth(int width) {
        if (sizedPart != null) {
            fixSize(sizedPart, width, lineHeight(sizedPart));
        }
        return self();
    }

    // A control with empty text still keeps the height of one line of text.
    private static int lineHeight(JComponent part) {
        Insets insets = part.getInsets();
        int textHeight = part.getFontMetrics(part.getFont()).getHeight() + insets.top + insets.bottom;
        return Math.max(part.getPreferredSize().height, textHeight);
    }

    /**
     * The width stays at the part's current preferred width, which setWidth may have fixed.
     */
    public T setHeight(int height) {
        if (sizedPart != null) {
            fixSize(sizedPart, sizedPart.getPreferredSize().width, height);
        }
        return self();
    }

    /**
     * Replaces the whole border, so a second call overrides the first margin.
     */
    public T setTopMargin(int margin) {
        holder.setBorder(BorderFactory.createEmptyBorder(margin, 0, 0, 0));
        return self();
    }

    public T setColumnSpan(int span) {
        columnSpan = span;
        return self();
    }

    int getColumnSpan() {
        return columnSpan;
    }

    /**
     * Called once the widget is placed in a tab of the window.
     */
    void attach(SettingsWindow window) {
    }

    JComponent getComponent() {
        return holder;
    }

    /**
     * Equal preferred, minimum and maximum sizes keep BoxLayout from stretching or shrinking it.
     */
    static void fixSize(JComponent component, int width, int height) {
        Dimension size = new Dimension(width, height);
        component.setPreferredSize(size);
        component.setMinimumSize(size);
        component.setMaximumSize(size);
    }
}
