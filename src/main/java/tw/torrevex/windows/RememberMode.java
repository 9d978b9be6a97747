/*
 * Four remembering modes, each tied to an integer code for storage and a Chinese label for
 * display, with lookups from either one back to the constant.
 */
package tw.torrevex.windows;

/**
 * 超注音記憶模式
 */
public enum RememberMode {
    /**
     * 記住目前模式（共用） 0
     */
    REMEMBER_SHARED(0),

    /**
     * 記住各程式模式 1
     */
    REMEMBER_PER_APP(1),

    /**
     * 預設英文模式 2
     */
    DEFAULT_ENGLISH(2),

    /**
     * 預設中文模式 3
     */
    DEFAULT_CHINESE(3);

    private final int code;

    RememberMode(int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }

    /**
     * Any code outside 1 to 3, including negatives, falls back to REMEMBER_SHARED, so
     * fromCode(getCode()) gives back every constant.
     */
    public static RememberMode fromCode(int code) {
        switch (code) {
            case 1:
                return REMEMBER_PER_APP;
            case 2:
                return DEFAULT_ENGLISH;
            case 3:
                return DEFAULT_CHINESE;
            default:
                return REMEMBER_SHARED;
        }
    }

    /**
     * Compares exact labels as produced by toString(). Any other text maps to REMEMBER_SHARED, and
     * a null label throws NullPointerException.
     */
    public static RememberMode fromLabel(String label) {
        if (label.equals("記住各程式模式")) {
            return REMEMBER_PER_APP;
        } else if (label.equals("預設英文模式")) {
            return DEFAULT_ENGLISH;
        } else if (label.equals("預設中文模式")) {
            return DEFAULT_CHINESE;
        } else {
            return REMEMBER_SHARED;
        }
    }

    @Override
    public final String toString() {
        switch (code) {
            case 1:
                return "記住各程式模式";
            case 2:
                return "預設英文模式";
            case 3:
                return "預設中文模式";
            default:
                return "記住目前模式（共用）";
        }
    }
}
