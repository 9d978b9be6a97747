package tw.torrevex.dictionary;

import java.nio.ByteBuffer;

/**
 * The optional bigram table (bigram.tab): "BGRM", int pair count, then 12-byte pairs of int first
 * code point, int second code point and float weight. No bigram table ships yet, so only its
 * header is read.
 */
final class BigramTable {
    /**
     * The letters are packed with 'B' in the low byte, so the value matches "BGRM" read in
     * little-endian order.
     */
    private static final int MAGIC = 'B' | 'G' << 8 | 'R' << 16 | 'M' << 24;

    private BigramTable() {
    }

    /** The table, or null when the buffer is not a bigram table this version reads. */
    static BigramTable open(ByteBuffer buffer) {
        if (buffer.limit() < 8 || buffer.getInt(0) != MAGIC) {
            return null;
        }
        int count = buffer.getInt(4);
        // The file must be exactly 8 + 12 * count bytes long: 1000 pairs take 12008 bytes. The
        // long arithmetic keeps a large count from overflowing int.
        if (count < 0 || 8L + 12L * count != buffer.limit()) {
            return null;
        }
        return new BigramTable();
    }
}
