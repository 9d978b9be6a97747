package tw.torrevex.ui.widgets;

import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * 單選按鈕: one of several choices, one under another; the value is the chosen text.
 */
public final class RadioOption extends Option<RadioOption> {
    private final JLabel label;
    private final List<JRadioButton> buttons = new ArrayList<>();
    private final String[] choices;

    public RadioOption(String label, String key, String... choices) {
        super(key);
        // buttons and choices share indexes, and showValue and readValue rely on that.
        this.choices = choices;
        this.label = new JLabel(label);
        // The label is created even without text, so setControlEnabled can always reach it.
        if (label != null && !label.isEmpty()) {
            addPart(this.label);
        }
        JPanel column = new JPanel();
        column.setOpaque(false);
        column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
        // The group allows only one selected button at a time.
        ButtonGroup group = new ButtonGroup();
        for (String choice : choices) {
            JRadioButton button = new JRadioButton(choice);
            button.setOpaque(false);
            // setSelected from showValue fires no action event, so only a user's click writes the
            // value back.
            button.addActionListener(event -> changed());
            group.add(button);
            buttons.add(button);
            column.add(button);
        }
        if (!buttons.isEmpty()) {
            // The first choice is selected from the start, so readValue returns null only when
            // there are no choices.
            buttons.get(0).setSelected(true);
        }
        addPart(column);
        setSizedPart(column);
    }

    @Override
    void showValue(Object value) {
        for (int i = 0; i < choices.length; i++) {
            // Matching uses equals on the texts. A value not among them keeps the current
            // selection.
            if (choices[i].equals(value)) {
                buttons.get(i).setSelected(true);
                return;
            }
        }
    }

    @Override
    Object readValue() {
        for (int i = 0; i < choices.length; i++) {
            if (buttons.get(i).isSelected()) {
                return choices[i];
            }
        }
        return null;
    }

    @Override
    void setControlEnabled(boolean enabled) {
        label.setEnabled(enabled);
        for (JRadioButton button : buttons) {
            button.setEnabled(enabled);
        }
    }
}
