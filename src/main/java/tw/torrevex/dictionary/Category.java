package tw.torrevex.dictionary;

/**
 * The categories of Bopomofo symbols, as values 1 to 4.
 */
public final class Category {
    public static final int INITIAL = 1;
    public static final int MEDIAL = 2;
    public static final int FINAL = 3;
    public static final int TONE = 4;

    private Category() {
    }

    /**
     * A new array on each call, so a caller may change it without touching the constants.
     */
    static int[] values() {
        return new int[] { INITIAL, MEDIAL, FINAL, TONE };
    }
}
