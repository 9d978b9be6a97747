package tw.torrevex.dictionary;

/**
 * User phrases in parallel arrays sorted by key; entry i spans chars and symbols from its offset
 * to the next entry's.
 */
final class PhraseTable {
    /**
     * No entries; each offset array still holds its single 0 slot.
     */
    static final PhraseTable EMPTY = new PhraseTable(0, 0, 0);

    final long[] keys;
    final int[] charOffsets;
    final char[] chars;
    final int[] symbolOffsets;
    final short[] symbols;
    final int[] frequencies;
    final int[] priorities;
    final char[] flags;
    final float[] scores;
    /** Set for main-table rows that a newer pending row replaces. */
    final boolean[] inserted;

    PhraseTable(int size, int charCount, int symbolCount) {
        keys = new long[size];
        // The extra slot lets entry i end at offset i + 1, the last entry included.
        charOffsets = new int[size + 1];
        chars = new char[charCount];
        symbolOffsets = new int[size + 1];
        symbols = new short[symbolCount];
        frequencies = new int[size];
        priorities = new int[size];
        flags = new char[size];
        scores = new float[size];
        inserted = new boolean[size];
    }

    String text(int i) {
        // With offsets 3 and 5, the text is the 2 chars from index 3.
        return new String(chars, charOffsets[i], charOffsets[i + 1] - charOffsets[i]);
    }

    boolean matches(int i, String phrase) {
        return text(i).equals(phrase);
    }

    /** Whether entry i has exactly these readings. */
    boolean hasReadings(int i, short[] readings) {
        int start = symbolOffsets[i];
        // A different reading count rejects the entry before any symbol is compared.
        if (symbolOffsets[i + 1] - start != readings.length) {
            return false;
        }
        for (int j = 0; j < readings.length; j++) {
            if (symbols[start + j] != readings[j]) {
                return false;
            }
        }
        return true;
    }

    /** The first entry whose key is not below {@code key}. */
    int lowerBound(long key) {
        int low = 0, high = keys.length;
        while (low < high) {
            // The unsigned shift keeps the midpoint right even when low + high overflows int.
            int mid = (low + high) >>> 1;
            if (keys[mid] < key) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        // Returns keys.length when every key is below key, and 0 for an empty table.
        return low;
    }
}
