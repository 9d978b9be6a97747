package tw.torrevex.ui.widgets;

import java.awt.Font;
import java.awt.GraphicsEnvironment;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * 字型: family, style and size; the value is a Font.
 */
public final class FontOption extends Option<FontOption> {
    /**
     * The index order matches the Font style bits: PLAIN 0, BOLD 1, ITALIC 2, BOLD|ITALIC 3. The
     * selected index is used directly as the style.
     */
    private static final String[] STYLE_NAMES = { "一般", "粗體", "斜體", "粗斜體" };

    private final JLabel label;
    private final DefaultComboBoxModel<String> families;
    private final JComboBox<String> familyBox;
    private final JComboBox<String> styleBox = new JComboBox<>(STYLE_NAMES);
    // The same bounds SettingsManager keeps the font size in.
    private final SpinnerNumberModel sizeModel = new SpinnerNumberModel(18, 6, 96, 1);
    private final JSpinner sizeSpinner = new JSpinner(sizeModel);

    public FontOption(String label, String key) {
        super(key);
        this.label = new JLabel(label);
        families = new DefaultComboBoxModel<>(
                GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
        familyBox = new JComboBox<>(families);
        familyBox.addActionListener(event -> changed());
        styleBox.addActionListener(event -> changed());
        sizeSpinner.addChangeListener(event -> changed());
        if (label != null && !label.isEmpty()) {
            addPart(this.label);
        }
        addPart(familyBox);
        addPart(styleBox);
        addPart(sizeSpinner);
        setSizedPart(familyBox);
    }

    @Override
    void showValue(Object value) {
        // A null or non-Font value leaves all three controls as they are.
        if (!(value instanceof Font)) {
            return;
        }
        Font font = (Font) value;
        // A saved font missing on this machine stays selectable, so saving keeps it.
        if (families.getIndexOf(font.getName()) < 0) {
            // The inserted name goes at the top and stays for the life of this option, so a later
            // showValue with the same name finds it.
            families.insertElementAt(font.getName(), 0);
        }
        familyBox.setSelectedItem(font.getName());
        // Masking to the two style bits keeps the index within the 0..3 range of STYLE_NAMES.
        styleBox.setSelectedIndex(font.getStyle() & (Font.BOLD | Font.ITALIC));
        // The size is clamped to the spinner's bounds: a saved 120 shows as 96, and a 4 shows as
        // 6.
        sizeModel.setValue(Math.max(6, Math.min(96, font.getSize())));
    }

    @Override
    Object readValue() {
        // The style index goes in as the style bits, following the STYLE_NAMES order.
        return new Font((String) familyBox.getSelectedItem(), styleBox.getSelectedIndex(),
                sizeModel.getNumber().intValue());
    }

    @Override
    void setControlEnabled(boolean enabled) {
        label.setEnabled(enabled);
        familyBox.setEnabled(enabled);
        styleBox.setEnabled(enabled);
        sizeSpinner.setEnabled(enabled);
    }
}
