package tw.torrevex.dictionary;

// Maps a category value (minus one) to its slot number, 1 to 4
final class CategorySlots {
    /**
     * Sized by the number of category values.
     */
    static final int[] SLOTS = new int[Category.values().length];

    static {
        SLOTS[Category.INITIAL - 1] = 1;
        SLOTS[Category.MEDIAL - 1] = 2;
        SLOTS[Category.FINAL - 1] = 3;
        SLOTS[Category.TONE - 1] = 4;
    }
}
