package tw.torrevex.ui.widgets;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import tw.torrevex.windows.AppUtils;

/**
 * Widgets side by side, one grid column each (or as many as their column span).
 */
public class Row extends Widget<Row> {
    private final JPanel grid = new JPanel(new GridBagLayout());
    private final List<Widget<?>> widgets = new ArrayList<>();
    private int nextColumn;

    public Row() {
        grid.setOpaque(false);
        addPart(grid);
    }

    public Row add(Widget<?> widget) {
        GridBagConstraints constraints = new GridBagConstraints();
        // Each widget starts where the previous span ended. For example, spans 1, 2, 1 take column
        // 0, columns 1–2 and column 3.
        constraints.gridx = nextColumn;
        constraints.gridy = 0;
        constraints.gridwidth = widget.getColumnSpan();
        constraints.anchor = GridBagConstraints.NORTHWEST;
        // Every widget gets 8 scaled pixels of space on its right, the last one included.
        constraints.insets = new Insets(0, 0, 0, AppUtils.scaleValue(8));
        nextColumn += widget.getColumnSpan();
        grid.add(widget.getComponent(), constraints);
        widgets.add(widget);
        return this;
    }

    @Override
    void attach(SettingsWindow window) {
        // Attach is passed on, so options inside a row bind to the window just like options added
        // directly.
        for (Widget<?> widget : widgets) {
            widget.attach(window);
        }
    }
}
