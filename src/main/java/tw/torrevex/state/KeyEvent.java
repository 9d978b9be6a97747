package tw.torrevex.state;

/**
 * A key as the engine sees it: a type and a code, and for typed characters the character.
 */
public final class KeyEvent {
    /** A Bopomofo symbol or key of a 26-key layout (code = the character), or Space (32). */
    public static final int PHONETIC = 1;
    public static final int ENTER = 2;
    /** The key that opens the symbol and common-character list. */
    public static final int SYMBOL_LIST = 3;
    /** Any other character. */
    public static final int CHARACTER = 4;
    public static final int BACKSPACE = 6;
    /** Paging, arrows, Shift and the keys that move the selected candidate. */
    public static final int NAVIGATION = 8;
    /** A superscript key that picks the candidate beside it. */
    public static final int SUPERSCRIPT = 10;

    public final int type;
    /**
     * For SUPERSCRIPT events, this is the key code passed to the drop-down view.
     */
    public final int code;
    public final char character;

    /**
     * The character is the code cast to char, so for codes above 0xFFFF only the low 16 bits
     * remain.
     */
    public KeyEvent(int type, int code) {
        this(type, code, (char) code);
    }

    public KeyEvent(int type, int code, char character) {
        this.type = type;
        this.code = code;
        this.character = character;
    }
}
