package tw.torrevex.ui.widgets;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * 數值: a whole number between a minimum and a maximum; the value is an Integer.
 */
public final class NumberOption extends Option<NumberOption> {
    private final JLabel label;
    private final SpinnerNumberModel model;
    private final JSpinner spinner;

    public NumberOption(String label, String key, int min, int max, int step) {
        super(key);
        this.label = new JLabel(label);
        // The spinner starts at min. For example, (0, 10, 1) shows 0 until a value is shown.
        model = new SpinnerNumberModel(min, min, max, step);
        spinner = new JSpinner(model);
        spinner.addChangeListener(event -> changed());
        if (label != null && !label.isEmpty()) {
            addPart(this.label);
        }
        addPart(spinner);
        setSizedPart(spinner);
    }

    @Override
    void showValue(Object value) {
        if (value instanceof Number) {
            // intValue drops the fraction, and the result is clamped: 12.7 with bounds 0..10 shows
            // 10, and -3 shows 0. A non-number changes nothing.
            int number = ((Number) value).intValue();
            // The model was built from ints, so its bounds are Integers and these casts hold.
            int min = (Integer) model.getMinimum();
            int max = (Integer) model.getMaximum();
            model.setValue(Math.max(min, Math.min(max, number)));
        }
    }

    @Override
    Object readValue() {
        return model.getNumber().intValue();
    }

    @Override
    void setControlEnabled(boolean enabled) {
        label.setEnabled(enabled);
        spinner.setEnabled(enabled);
    }
}
