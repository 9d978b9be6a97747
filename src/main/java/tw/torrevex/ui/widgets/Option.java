package tw.torrevex.ui.widgets;

/**
 * A widget whose value is kept in the window's values under a key. It shows the
 * value found there and puts the user's choice back at once.
 *
 * @param <T> the option's own class
 */
public abstract class Option<T extends Option<T>> extends Widget<T> {
    private final String key;
    private SettingsWindow window;

    protected Option(String key) {
        this.key = key;
    }

    public final String getKey() {
        return key;
    }

    /**
     * Shows the value in the control.
     */
    abstract void showValue(Object value);

    /**
     * @return the value the control shows
     */
    abstract Object readValue();

    abstract void setControlEnabled(boolean enabled);

    @Override
    final void attach(SettingsWindow window) {
        // The window is set before showValue, so a listener fired by showing the value already
        // writes to it.
        this.window = window;
        Object value = window.getValue(key);
        if (value != null) {
            showValue(value);
        }
        // A later option with the same key replaces this one for setEnabled, but both still write
        // the same value.
        window.bind(this);
        // A key with no value yet gets the control's default.
        window.putValue(key, readValue());
    }

    /**
     * The control calls this when the user changed it.
     */
    void changed() {
        // Before attach there is no window, so user changes are not kept.
        if (window != null) {
            window.putValue(key, readValue());
        }
    }
}
