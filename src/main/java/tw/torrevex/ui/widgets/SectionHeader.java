package tw.torrevex.ui.widgets;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JSeparator;

import tw.torrevex.windows.AppUtils;

/**
 * 分段標題: a bold title followed by a line, or the line alone.
 */
public final class SectionHeader extends Widget<SectionHeader> {

    public SectionHeader() {
        this(null);
    }

    public SectionHeader(String title) {
        // Without a title, only the line is added.
        if (title != null && !title.isEmpty()) {
            JLabel label = new JLabel(title);
            label.setFont(label.getFont().deriveFont(Font.BOLD));
            addPart(label);
        }
        JSeparator line = new JSeparator();
        addPart(line);
        // 15 scaled pixels of space above set the section apart from what comes before it.
        setTopMargin(AppUtils.scaleValue(15));
    }
}
