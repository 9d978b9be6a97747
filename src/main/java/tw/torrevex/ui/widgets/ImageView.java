package tw.torrevex.ui.widgets;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * Shows an image at its own size.
 */
public final class ImageView extends Widget<ImageView> {

    public ImageView(BufferedImage image) {
        // A null image gives an empty label, and the widget still takes its place in the layout.
        JLabel label = image == null ? new JLabel() : new JLabel(new ImageIcon(image));
        addPart(label);
        setSizedPart(label);
    }
}
