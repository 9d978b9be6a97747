package tw.torrevex.dictionary;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A phrase table file (phrases.tab, phrases_sug.tab), little-endian: int record count, then
 * records of short char count n, short syllable count m, float weight, m short readings and n
 * UTF-16 chars. Records are addressed by their byte offset.
 */
final class PhraseFile {
    /**
     * A table of no records: just the 4-byte header, with a count of 0.
     */
    static final PhraseFile EMPTY =
            new PhraseFile(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN));

    private final ByteBuffer buffer;

    private PhraseFile(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    static PhraseFile open(ByteBuffer buffer) {
        int count = buffer.getInt(0);
        if (count < 0) {
            throw new IllegalStateException("phrase table: " + count + " records");
        }
        return new PhraseFile(buffer);
    }

    boolean hasRecord(int offset) {
        // Offsets below 4 fall in the record-count header.
        return offset >= 4 && offset < buffer.limit();
    }

    int syllables(int offset) {
        return buffer.getShort(offset + 2);
    }

    short reading(int offset, int syllable) {
        return buffer.getShort(offset + 8 + 2 * syllable);
    }

    String text(int offset) {
        int length = buffer.getShort(offset);
        // The chars follow the 8-byte header and the readings. With 3 syllables, the text starts
        // at offset + 14.
        int start = offset + 8 + 2 * syllables(offset);
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = buffer.getChar(start + 2 * i);
        }
        return new String(chars);
    }

    int next(int offset) {
        // Skips the 8-byte header, the m readings and the n chars. With n = 2 and m = 2, the next
        // record starts at offset + 16.
        return offset + 8 + 2 * syllables(offset) + 2 * buffer.getShort(offset);
    }

    /** Compares the readings of a record with {@code readings}, as unsigned shorts. */
    int compareReadings(int offset, short[] readings) {
        int syllables = syllables(offset);
        for (int i = 0; i < Math.min(syllables, readings.length); i++) {
            // Readings compare as unsigned values, so 0x8000 sorts after 0x7FFF.
            int diff = Integer.compare(reading(offset, i) & 0xFFFF, readings[i] & 0xFFFF);
            if (diff != 0) {
                return diff;
            }
        }
        // On a common prefix the shorter side sorts first. The same length and the same readings
        // give 0.
        return Integer.compare(syllables, readings.length);
    }
}
