/*
 * Gathers phrase rows into growable parallel arrays, then freezes them into a PhraseTable sorted
 * by key. Rows are read from the user phrase tables or copied from an existing PhraseTable. Row
 * i's text lies in chars from charOffsets[i] to charOffsets[i + 1], and its syllable codes lie in
 * symbols from symbolOffsets[i] to symbolOffsets[i + 1], so both offset arrays are one longer than
 * the row count. loadRows and addFrom both feed addEntry, which appends a row and grows storage.
 * build can follow any number of such calls.
 */
package tw.torrevex.dictionary;

import java.util.Arrays;
import tw.torrevex.core.db.Cursor;
import tw.torrevex.core.db.Database;

final class PhraseTableBuilder {
    private long[] keys;
    private int[] charOffsets;
    private char[] chars;
    private int[] symbolOffsets;
    private short[] symbols;
    private int[] frequencies;
    private int[] priorities;
    private char[] flags;
    private float[] scores;
    /**
     * Rows appended so far; the per-row arrays may be longer.
     */
    private int size;

    PhraseTableBuilder() {
        keys = new long[16];
        // Offset 0 starts row 0, and each append writes the end offset of its new row into the
        // next slot.
        charOffsets = new int[17];
        chars = new char[64];
        symbolOffsets = new int[17];
        symbols = new short[64];
        frequencies = new int[16];
        priorities = new int[16];
        flags = new char[16];
        scores = new float[16];
    }

    final void loadRows(Database db, int len, String parent) {
        // len arrives only as an int, while the phrase value is bound as a query parameter below.
        String sql = "SELECT * FROM user_phrase_" + len;
        if (parent != null)
            sql += " WHERE phrase=?";
        Cursor cursor = db.rawQuery(sql, parent == null ? null : new String[]{parent});
        short[] bopo = new short[len];
        try {
            rows:
            for (boolean more = cursor.moveToFirst(); more && !cursor.isAfterLast(); more = cursor.moveToNext()) {
                String phrase = cursor.getString(0);
                if (phrase == null)
                    continue;
                // Skips rows whose phrase length doesn't fit the table, since bopo and the key
                // expect exactly len syllables.
                if (CodePoints.countCodePoints(phrase) != len)
                    continue;
                char st;
                int frequency, priority, initial, code;
                long key = 0L;
                int j = 3;
                for (int i = 0; i < len; i++) {
                    sql = cursor.getString(j++);
                    // A null, empty, '*' or ' ' cell reads as '\0', the empty slot that encode
                    // ignores; only the cell's first char counts.
                    char t = (sql == null) || sql.isEmpty() || (sql.charAt(0) == '*') || (sql.charAt(0) == ' ') ? '\0' : sql.charAt(0);
                    sql = cursor.getString(j++);
                    char m = (sql == null) || sql.isEmpty() || (sql.charAt(0) == '*') || (sql.charAt(0) == ' ') ? '\0' : sql.charAt(0);
                    sql = cursor.getString(j++);
                    char b = (sql == null) || sql.isEmpty() || (sql.charAt(0) == '*') || (sql.charAt(0) == ' ') ? '\0' : sql.charAt(0);
                    sql = cursor.getString(j++);
                    char s = (sql == null) || sql.isEmpty() || (sql.charAt(0) == '*') || (sql.charAt(0) == ' ') ? '\0' : sql.charAt(0);
                    code = PhoneticIndex.encode(t, m, b, s);
                    st = (t != '\0') ? t : ((m != '\0') ? m : b);
                    initial = ((st >= '\u3105') && (st <= '\u3129')) ? st - '\u3105' + 1 : 0;
                    if ((code < 0) || (initial == 0))
                        continue rows;
                    // bopo is reused across rows; addEntry copies it out.
                    bopo[i] = (short)code;
                    // the key holds the first symbol of each syllable, 6 bits apiece
                    key = (key << 6) | initial;
                }
                frequency = cursor.getInt(1);
                priority = cursor.getInt(2);
                // j now points just past the syllable columns, at 3 + 4 * len, which is the flag
                // column.
                sql = cursor.getString(j);
                char f = (sql == null) || sql.isEmpty() || (sql.charAt(0) == '*') || (sql.charAt(0) == ' ') ? '\0' : sql.charAt(0);
                // Rows from the database carry no score yet, recorded as NaN.
                addEntry(key, phrase, bopo, frequency, priority, f, Float.NaN);
            }
        } finally {
            cursor.close();
        }
    }

    final void addFrom(PhraseTable source, String parent) {
        int s, e;
        for (int i = 0; i < source.keys.length; i++) {
            // Skips rows flagged inserted and, when parent is given, rows matching it, so the
            // caller can reload or replace them.
            if (source.inserted[i] || (parent != null) && source.matches(i, parent))
                continue;
            s = source.symbolOffsets[i];
            e = source.symbolOffsets[i + 1];
            addEntry(source.keys[i], new String(source.chars, source.charOffsets[i],
                    source.charOffsets[i + 1] - source.charOffsets[i]), Arrays.copyOfRange(source.symbols, s, e),
                    source.frequencies[i], source.priorities[i], source.flags[i], source.scores[i]);
        }
    }

    private void addEntry(long key, String phrase, short[] bopo, int frequency, int priority, char flag, float score) {
        if (size == keys.length) {
            // Doubles when full: 16 rows, then 32, 64 and so on. The offset arrays keep their one
            // extra slot, and chars and symbols grow separately below.
            int cap = size << 1;
            keys = Arrays.copyOf(keys, cap);
            charOffsets = Arrays.copyOf(charOffsets, cap + 1);
            symbolOffsets = Arrays.copyOf(symbolOffsets, cap + 1);
            frequencies = Arrays.copyOf(frequencies, cap);
            priorities = Arrays.copyOf(priorities, cap);
            flags = Arrays.copyOf(flags, cap);
            scores = Arrays.copyOf(scores, cap);
        }
        int cs = charOffsets[size], ss = symbolOffsets[size];
        int ml = CodePoints.countCodePoints(phrase);
        if (cs + phrase.length() > chars.length)
            chars = Arrays.copyOf(chars, Math.max(chars.length << 1, cs + phrase.length()));
        if (ss + ml > symbols.length)
            symbols = Arrays.copyOf(symbols, Math.max(symbols.length << 1, ss + ml));
        phrase.getChars(0, phrase.length(), chars, cs);
        // Copies one code per code point of the phrase, so bopo needs at least that many entries.
        System.arraycopy(bopo, 0, symbols, ss, ml);
        keys[size] = key;
        frequencies[size] = frequency;
        priorities[size] = priority;
        flags[size] = flag;
        scores[size] = score;
        charOffsets[size + 1] = cs + phrase.length();
        symbolOffsets[size + 1] = ss + ml;
        ++size;
    }

    final PhraseTable build() {
        Integer[] idx = new Integer[size];
        for (int i = 0; i < size; i++)
            idx[i] = i;
        // Arrays.sort on objects is stable, so rows with equal keys keep the order they were
        // added. Sorted keys let find scan a run of equal keys.
        Arrays.sort(idx, (a, b) -> Long.compare(keys[a], keys[b]));
        // Sized to the row count and to the total char and symbol counts, which are the end
        // offsets of the last row.
        PhraseTable p = new PhraseTable(size, charOffsets[size], symbolOffsets[size]);
        int j = 0, len, mlen, cp = 0, sp = 0;
        for (int i = 0; i < size; i++) {
            j = idx[i];
            len = charOffsets[j + 1] - charOffsets[j];
            mlen = symbolOffsets[j + 1] - symbolOffsets[j];
            System.arraycopy(chars, charOffsets[j], p.chars, cp, len);
            System.arraycopy(symbols, symbolOffsets[j], p.symbols, sp, mlen);
            // Rewrites the offsets for the new order, packing text and codes contiguously.
            p.charOffsets[i] = cp;
            p.symbolOffsets[i] = sp;
            cp += len;
            sp += mlen;
            p.keys[i] = keys[j];
            p.frequencies[i] = frequencies[j];
            p.priorities[i] = priorities[j];
            p.flags[i] = flags[j];
            p.scores[i] = scores[j];
        }
        // Closing offsets so that the last row's length can be computed like any other.
        p.charOffsets[size] = cp;
        p.symbolOffsets[size] = sp;
        return p;
    }
}
