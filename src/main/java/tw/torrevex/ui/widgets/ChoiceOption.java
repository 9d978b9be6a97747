package tw.torrevex.ui.widgets;

import java.awt.Component;
import java.util.function.Function;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * 下拉選單: a label and a list of choices; the value is the chosen item.
 */
public final class ChoiceOption extends Option<ChoiceOption> {

    /**
     * Told of each choice the user makes.
     */
    public interface ChangeListener {
        void valueChanged(Object newValue);
    }

    private final JLabel label;
    private final JComboBox<Object> comboBox;
    /**
     * By default a choice shows String.valueOf(item), so a null item reads "null" until setLabeler
     * replaces the labeler.
     */
    private Function<Object, String> labeler = String::valueOf;
    private ChangeListener changeListener;

    public ChoiceOption(String label, String key, Object... choices) {
        super(key);
        this.label = new JLabel(label);
        comboBox = new JComboBox<>(choices);
        comboBox.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                // Only the shown text changes. The model keeps the item itself, so readValue
                // returns the item and not its label.
                return super.getListCellRendererComponent(list, labeler.apply(value), index,
                        isSelected, cellHasFocus);
            }
        });
        // JComboBox fires this for setSelectedItem from code too, so the change listener also
        // hears values set through showValue.
        comboBox.addActionListener(event -> {
            changed();
            if (changeListener != null) {
                changeListener.valueChanged(comboBox.getSelectedItem());
            }
        });
        // The label is created even without text, so setControlEnabled can always reach it. It is
        // only added when it has text.
        if (label != null && !label.isEmpty()) {
            addPart(this.label);
        }
        addPart(comboBox);
        setSizedPart(comboBox);
    }

    /**
     * @param labeler gives the text shown for a choice
     */
    public ChoiceOption setLabeler(Function<Object, String> labeler) {
        this.labeler = labeler;
        return this;
    }

    /**
     * Never narrower than the list needs to show its arrow and a short choice.
     */
    @Override
    public ChoiceOption setWidth(int width) {
        // The width never drops below the list's minimum. For example, setWidth(40) with a minimum
        // of 60 gives 60.
        return super.setWidth(Math.max(width, comboBox.getMinimumSize().width));
    }

    public ChoiceOption setChangeListener(ChangeListener listener) {
        changeListener = listener;
        return this;
    }

    public int getSelectedIndex() {
        return comboBox.getSelectedIndex();
    }

    @Override
    void showValue(Object value) {
        // The list is not editable, so a value that is not among the choices leaves the selection
        // as it was.
        comboBox.setSelectedItem(value);
    }

    @Override
    Object readValue() {
        return comboBox.getSelectedItem();
    }

    @Override
    void setControlEnabled(boolean enabled) {
        label.setEnabled(enabled);
        comboBox.setEnabled(enabled);
    }
}
