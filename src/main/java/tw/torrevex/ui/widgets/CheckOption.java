package tw.torrevex.ui.widgets;

import javax.swing.JCheckBox;

/**
 * 核取方塊; the value is a Boolean.
 */
public final class CheckOption extends Option<CheckOption> {
    private final JCheckBox checkBox;

    public CheckOption(String label, String key) {
        super(key);
        checkBox = new JCheckBox(label);
        checkBox.setOpaque(false);
        // setSelected from showValue fires no action event, so only a user's click writes the
        // value back.
        checkBox.addActionListener(event -> changed());
        addPart(checkBox);
        setSizedPart(checkBox);
    }

    @Override
    void showValue(Object value) {
        // Anything but Boolean.TRUE, null included, shows as unchecked.
        checkBox.setSelected(Boolean.TRUE.equals(value));
    }

    @Override
    Object readValue() {
        return checkBox.isSelected();
    }

    @Override
    void setControlEnabled(boolean enabled) {
        checkBox.setEnabled(enabled);
    }
}
