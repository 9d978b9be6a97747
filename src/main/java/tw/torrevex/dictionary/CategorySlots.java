package tw.torrevex.dictionary;

// Maps a category value (minus one) to its slot number, 1 to 4
final class CategorySlots {
    /**
     * Sized by the number of category values; any entry left unset stays 0.
     */
    static final int[] SLOTS = new int[Category.values().length];

    static {
        // A missing constant is skipped and its slot keeps 0, which splitToSlots ignores.
        try {
            SLOTS[Category.INITIAL - 1] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            SLOTS[Category.MEDIAL - 1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            SLOTS[Category.FINAL - 1] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            SLOTS[Category.TONE - 1] = 4;
        } catch (NoSuchFieldError e) {}
    }
}
