package tw.torrevex.windows;

import tw.torrevex.ui.widgets.ChoiceOption;
import tw.torrevex.ui.widgets.SettingsWindow;

/**
 * Keeps the keyboard-layout choice in step with the input-form choice: the layout
 * can be chosen while the first input form is selected.
 */
final class KeyboardLayoutListener implements ChoiceOption.ChangeListener {
    private final String layoutKey;
    private final SettingsWindow window;
    private final ChoiceOption option;

    KeyboardLayoutListener(String layoutKey, SettingsWindow window, ChoiceOption option) {
        this.layoutKey = layoutKey;
        this.window = window;
        this.option = option;
    }

    @Override
    public void valueChanged(Object newValue) {
        // Index -1, no selection, also enables the layout choice; the new value itself is not
        // read.
        window.setEnabled(layoutKey, option.getSelectedIndex() <= 0);
    }
}
