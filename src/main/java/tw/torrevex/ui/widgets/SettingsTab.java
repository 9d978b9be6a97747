package tw.torrevex.ui.widgets;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

import java.awt.Dimension;
import java.awt.Rectangle;

import tw.torrevex.windows.AppUtils;

/**
 * The page of one tab: widgets from top to bottom.
 */
public final class SettingsTab {
    private final SettingsWindow window;
    private final Page page = new Page();
    private final JScrollPane scrollPane;

    SettingsTab(SettingsWindow window) {
        this.window = window;
        page.setLayout(new BoxLayout(page, BoxLayout.Y_AXIS));
        page.setBorder(BorderFactory.createEmptyBorder(AppUtils.scaleValue(5), AppUtils.scaleValue(15),
                AppUtils.scaleValue(10), AppUtils.scaleValue(15)));
        scrollPane = new JScrollPane(page);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
    }

    public void add(Widget<?> widget) {
        // Attached before measuring, so the height is taken with the stored value already shown.
        widget.attach(window);
        JComponent component = widget.getComponent();
        // Keep each widget at its own height; the page grows downwards.
        component.setMaximumSize(new Dimension(Integer.MAX_VALUE, component.getPreferredSize().height));
        page.add(component);
    }

    /**
     * An HtmlView holds no option, so it is not attached and gets no height cap.
     */
    public void add(HtmlView view) {
        page.add(view.getComponent());
    }

    /**
     * Removes every widget of the page.
     */
    public void clear() {
        // Options stay bound in the window, and their values stay in its map. Only the components
        // go.
        page.removeAll();
    }

    /**
     * Lays the page out again after widgets were added or removed.
     */
    public void refresh() {
        // revalidate lays the page out again, and repaint clears the area that removed widgets
        // leave behind.
        page.revalidate();
        page.repaint();
    }

    JComponent getComponent() {
        return scrollPane;
    }

    /**
     * Follows the width of the viewport, so that text wraps instead of scrolling sideways.
     */
    private static final class Page extends JPanel implements Scrollable {
        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            // One wheel notch or arrow click moves 16 scaled pixels.
            return AppUtils.scaleValue(16);
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // A page step moves by one whole visible height, or width when scrolling sideways.
            return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            // Tracking the viewport width removes the horizontal scroll bar, and wrapping text
            // gets the viewport's width.
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            // The height is not tracked, so a tall page scrolls vertically.
            return false;
        }
    }
}
