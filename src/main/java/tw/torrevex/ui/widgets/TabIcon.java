package tw.torrevex.ui.widgets;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

import tw.torrevex.windows.AppUtils;

/**
 * The icon of a tab, drawn at a fixed scaled size.
 */
public final class TabIcon implements Icon {
    /**
     * Stands in for a missing icon: empty, of the same size.
     */
    static final TabIcon BLANK = new TabIcon(null);

    private final BufferedImage image;
    /**
     * Every icon has one size, 32 scaled pixels, and images of any size are stretched to it.
     */
    private final int size = AppUtils.scaleValue(32);

    public TabIcon(BufferedImage image) {
        this.image = image;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // An icon without an image, BLANK included, paints nothing but still takes its full size.
        if (image == null) {
            return;
        }
        // A copy of the Graphics keeps the hint from affecting the rest of the component's
        // painting. The copy is disposed after use.
        Graphics2D g2 = (Graphics2D) g.create();
        // Bicubic interpolation smooths images drawn at a size other than their own.
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2.drawImage(image, x, y, size, size, null);
        g2.dispose();
    }

    @Override
    public int getIconWidth() {
        return size;
    }

    @Override
    public int getIconHeight() {
        return size;
    }
}
