package tw.torrevex.ui.widgets;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import tw.torrevex.windows.AppUtils;

/**
 * The settings dialog: tabs with icons, the values of the options by key, and OK/Cancel.
 */
public final class SettingsWindow {
    private final JDialog dialog;
    /**
     * This is the caller's map itself. Options write into it on every change, so edits stay there
     * even when the dialog is cancelled.
     */
    private final Map<String, Object> values;
    /**
     * One option per key; bind replaces an earlier option under the same key.
     */
    private final Map<String, Option<?>> options = new HashMap<>();
    private final JTabbedPane tabs = new JTabbedPane();
    private final List<TabIcon[]> tabIcons = new ArrayList<>();
    private final JButton okButton = new JButton("確定");
    /**
     * Only OK sets this, so any other way of closing leaves it false.
     */
    private boolean accepted;

    private SettingsWindow(Window owner, Map<String, Object> values) {
        this.values = values;
        // APPLICATION_MODAL blocks the other windows of the application while the dialog is shown.
        dialog = new JDialog(owner, "", Dialog.ModalityType.APPLICATION_MODAL);
        // Closing the window disposes it, which ends showDialog the same way Cancel does.
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        tabs.addChangeListener(event -> showSelectedIcons());

        // accepted is set before dispose, because dispose is what makes showDialog return.
        okButton.addActionListener(event -> {
            accepted = true;
            dialog.dispose();
        });
        JButton cancelButton = new JButton("取消");
        cancelButton.addActionListener(event -> dialog.dispose());
        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
        buttonPane.setBorder(BorderFactory.createEmptyBorder(AppUtils.scaleValue(10),
                AppUtils.scaleValue(10), AppUtils.scaleValue(10), AppUtils.scaleValue(10)));
        buttonPane.add(Box.createHorizontalGlue());
        buttonPane.add(okButton);
        buttonPane.add(Box.createHorizontalStrut(AppUtils.scaleValue(10)));
        buttonPane.add(cancelButton);

        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(tabs, BorderLayout.CENTER);
        dialog.getContentPane().add(buttonPane, BorderLayout.SOUTH);
        // Pressing Enter triggers OK.
        dialog.getRootPane().setDefaultButton(okButton);
    }

    /**
     * @param values the options' starting values by key; the options write their values back
     */
    public static SettingsWindow create(Window owner, Map<String, Object> values) {
        return new SettingsWindow(owner, values);
    }

    /**
     * Adds a tab; a missing icon shows as a blank space of the same size.
     */
    public SettingsTab addTab(TabIcon selected, TabIcon unselected, String title) {
        SettingsTab tab = new SettingsTab(this);
        // The count is read before addTab, so it is the new tab's index.
        int index = tabs.getTabCount();
        // The tab has no title of its own. The header label shows both text and icon, with the
        // text under the icon.
        tabs.addTab(null, tab.getComponent());
        JLabel header = new JLabel(title, SwingConstants.CENTER);
        header.setVerticalTextPosition(SwingConstants.BOTTOM);
        header.setHorizontalTextPosition(SwingConstants.CENTER);
        tabs.setTabComponentAt(index, header);
        tabIcons.add(new TabIcon[] { selected, unselected });
        // Icons are refreshed at once. The first tab added becomes selected, so it shows its
        // selected icon.
        showSelectedIcons();
        return tab;
    }

    private void showSelectedIcons() {
        for (int i = 0; i < tabIcons.size(); i++) {
            // Slot 0 holds the selected icon and slot 1 the unselected one. Only the selected tab
            // uses slot 0.
            TabIcon icon = tabIcons.get(i)[i == tabs.getSelectedIndex() ? 0 : 1];
            JLabel header = (JLabel) tabs.getTabComponentAt(i);
            if (header != null) {
                // BLANK keeps every header the same size whether or not an icon was given.
                header.setIcon(icon != null ? icon : TabIcon.BLANK);
            }
        }
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    /**
     * Enables or disables the option of that key.
     */
    public void setEnabled(String key, boolean enabled) {
        // A key with no bound option is ignored.
        Option<?> option = options.get(key);
        if (option != null) {
            option.setControlEnabled(enabled);
        }
    }

    void putValue(String key, Object value) {
        values.put(key, value);
    }

    void bind(Option<?> option) {
        options.put(option.getKey(), option);
    }

    /**
     * Shows the modal dialog until the user closes it.
     *
     * @return true when the user pressed OK
     */
    public boolean showDialog(Dimension size) {
        // Reset on each show, so a window shown again does not report an earlier OK.
        accepted = false;
        dialog.setSize(size);
        dialog.setLocationRelativeTo(dialog.getOwner());
        // The dialog is modal, so this call blocks until it is disposed.
        dialog.setVisible(true);
        return accepted;
    }

    /**
     * Lays the window out at that size without showing it.
     */
    public void layoutFor(Dimension size) {
        // pack makes the dialog displayable so the layout can be computed, and dispose releases it
        // again without it ever being shown.
        dialog.pack();
        dialog.setSize(size);
        dialog.validate();
        dialog.dispose();
    }

    public void bringToFront() {
        // The work is queued on the Swing thread, so any thread may call this. A dialog that is
        // not visible is left alone.
        SwingUtilities.invokeLater(() -> {
            if (!dialog.isVisible()) {
                return;
            }
            // A plain toFront() may only flash the task bar; staying on top for a moment brings it up.
            dialog.setAlwaysOnTop(true);
            dialog.toFront();
            dialog.requestFocus();
            dialog.setAlwaysOnTop(false);
        });
    }

    public void setIcon(BufferedImage image) {
        // A null image keeps the current icon.
        if (image != null) {
            dialog.setIconImage(image);
        }
    }

    public Window getDialog() {
        return dialog;
    }
}
