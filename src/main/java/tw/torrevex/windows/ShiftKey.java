/*
 * Five choices of key for switching input mode, each with an integer code and a display label.
 * Package-private lookups map codes and labels back to constants.
 */
package tw.torrevex.windows;

/**
 * 超注音shift按鍵處理方式
 */
public enum ShiftKey {

    /**
     * Shift
     */
    SHIFT(0),

    /**
     * 左Shift
     */
    LEFT_SHIFT(1),

    /**
     * 右Shift
     */
    RIGHT_SHIFT(2),

    /**
     * CapsLock
     */
    CAPS_LOCK(3),

    /**
     * Control
     */
    CONTROL(4);

    private final int code;

    ShiftKey(int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }

    /**
     * Codes other than 1 to 4 give SHIFT, so a stored 0 and an unknown value like 9 both yield
     * SHIFT.
     */
    static ShiftKey fromCode(int code) {
        switch (code) {
            case 1:
                return LEFT_SHIFT;
            case 2:
                return RIGHT_SHIFT;
            case 3:
                return CAPS_LOCK;
            case 4:
                return CONTROL;
            default:
                return SHIFT;
        }
    }

    /**
     * Matches the exact strings toString() returns, such as "Caps Lock" with its space. Unknown
     * text gives SHIFT, and null throws NullPointerException.
     */
    static ShiftKey fromLabel(String label) {
        if (label.equals("Shift")) {
            return SHIFT;
        } else if (label.equals("左Shift")) {
            return LEFT_SHIFT;
        } else if (label.equals("右Shift")) {
            return RIGHT_SHIFT;
        } else if (label.equals("Caps Lock")) {
            return CAPS_LOCK;
        } else if (label.equals("Control")) {
            return CONTROL;
        } else {
            return SHIFT;
        }
    }

    @Override
    public final String toString() {
        switch (code) {
            case 1:
                return "左Shift";
            case 2:
                return "右Shift";
            case 3:
                return "Caps Lock";
            case 4:
                return "Control";
            default:
                return "Shift";
        }
    }
}
