/*
 * Keeps user phrases from the user_phrase_2 to user_phrase_8 tables in two key-sorted tables and
 * answers lookups by phonetic readings from both. load builds a large main table once, and insert
 * rebuilds a small pending table. Keys hold only the first symbol of each syllable, so find scans
 * the run of equal keys and filters rows by their full readings. insert hides stale main-table
 * rows by flagging them inserted rather than rebuilding, until pending passes 256 keys and is
 * merged in. encode packs one syllable into the short codes that find unpacks.
 */
package tw.torrevex.dictionary;

import tw.torrevex.core.db.Database;

final class PhoneticIndex {
    /**
     * Replaced whole by load and by merges; between merges only its inserted flags change, marking
     * rows that pending now supersedes.
     */
    private PhraseTable mainTable = PhraseTable.EMPTY;
    private PhraseTable pending = PhraseTable.EMPTY;

    static PhoneticIndex load(Database db) {
        PhraseTableBuilder builder = new PhraseTableBuilder();
        // Lengths 2 to 8 match the table names user_phrase_2 to user_phrase_8, and a null parent
        // loads every row of each.
        for (int i = 2; i <= 8; i++)
            builder.loadRows(db, i, null);
        PhoneticIndex index = new PhoneticIndex();
        index.mainTable = builder.build();
        return index;
    }

    synchronized void insert(Database db, String phrase) {
        PhraseTableBuilder builder = new PhraseTableBuilder();
        // Carries over pending minus the rows matching phrase, then rereads that phrase's rows
        // from the database, so its entries are replaced rather than doubled.
        builder.addFrom(pending, phrase);
        int len = CodePoints.countCodePoints(phrase);
        // Phrases outside 2 to 8 code points have no table, so for them this only drops their rows
        // from pending.
        if ((len >= 2) && (len <= 8))
            builder.loadRows(db, len, phrase);
        PhraseTable p = builder.build();
        // once the pending table grows too large, merge it into the main table
        if (p.keys.length > 256) {
            builder = new PhraseTableBuilder();
            // Drops main rows that match phrase, since p holds their fresh copies.
            builder.addFrom(mainTable, phrase);
            builder.addFrom(p, null);
            mainTable = builder.build();
            pending = PhraseTable.EMPTY;
        } else {
            pending = p;
            PhraseTable table = mainTable;
            // Marks this phrase's older main-table rows so that find and later merges skip them.
            for (int i = 0; i < table.keys.length; i++)
                if (!table.inserted[i])
                    if (table.matches(i, phrase))
                        table.inserted[i] = true;
        }
    }

    /** The user phrases read as {@code readings}, the most used first. */
    synchronized java.util.List<Phrase> find(short[] readings) {
        long key = 0L;
        for (short reading : readings) {
            // the first symbol of the syllable: initial, else medial, else final
            int initial = reading >> 9, medial = (reading >> 7) & 3, vowel = (reading >> 3) & 15;
            // Mirrors the key built in PhraseTableBuilder.loadRows: initial codes 1..21 stay as
            // they are, medial m becomes 34 + m and vowel v becomes 21 + v. Two syllables, the
            // first with initial 1 and the second with only medial 2, give (1 << 6) | 36 = 100.
            // Six bits per syllable fit eight syllables in 48 bits.
            key = (key << 6) | (initial != 0 ? initial : medial != 0 ? 34 + medial : 21 + vowel);
        }
        java.util.List<Integer> rows = new java.util.ArrayList<Integer>();
        java.util.List<PhraseTable> tables = new java.util.ArrayList<PhraseTable>();
        // Pending is searched first. Rows flagged inserted are skipped, and hasReadings drops rows
        // whose key matches but whose full readings differ.
        for (PhraseTable table : new PhraseTable[] { pending, mainTable }) {
            for (int i = table.lowerBound(key); i < table.keys.length && table.keys[i] == key; i++) {
                if (!table.inserted[i] && table.hasReadings(i, readings)) {
                    rows.add(i);
                    tables.add(table);
                }
            }
        }
        // Sorts positions into rows and tables, which stay parallel, instead of sorting the two
        // lists themselves.
        Integer[] order = new Integer[rows.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
        // most used (priority) first, then the latest time grid (frequency)
        java.util.Arrays.sort(order, (a, b) -> {
            PhraseTable ta = tables.get(a), tb = tables.get(b);
            int ra = rows.get(a), rb = rows.get(b);
            int byUse = Integer.compare(tb.priorities[rb], ta.priorities[ra]);
            return byUse != 0 ? byUse : Integer.compare(tb.frequencies[rb], ta.frequencies[ra]);
        });
        java.util.List<Phrase> result = new java.util.ArrayList<Phrase>();
        for (Integer i : order) {
            PhraseTable table = tables.get(i);
            char flag = table.flags[rows.get(i)];
            // A zero flag means a plain user phrase.
            result.add(new Phrase(table.text(rows.get(i)), flag == '\0' ? Phrase.TYPE_USER : flag, false, false,
                    readings.length));
        }
        return result;
    }

    // packs initial, medial, final and tone into one code, or -1 if a symbol is out of range
    static int encode(char i, char m, char v, char tone) {
        int code = 0;
        if (isValid(i)) {
            if ((i < '\u3105') || (i > '\u3119'))
                return -1;
            code |= ((i - '\u3105') + 1) << 9;
        }
        if (isValid(m)) {
            if ((m < '\u3127') || (m > '\u3129'))
                return -1;
            code |= ((m - '\u3127') + 1) << 7;
        }
        if (isValid(v)) {
            if ((v < '\u311A') || (v > '\u3126'))
                return -1;
            code |= ((v - '\u311A') + 1) << 3;
        }
        // An absent tone leaves bits 0-2 at 0; any present char other than the four listed gives
        // -1.
        if (isValid(tone)) {
            switch(tone) {
                case '\u02C7':
                    code |= 3;
                    break;
                case '\u02CA':
                    code |= 2;
                    break;
                case '\u02CB':
                    code |= 4;
                    break;
                case '\u02D9':
                    code |= 5;
                    break;
                default:
                    return -1;
            }
        }
        return code;
    }

    private static boolean isValid(char c) {
        // '\0', '*' and ' ' all mark an empty slot, which adds nothing to the code.
        return (c != '\0') && (c != '*') && (c != ' ');
    }
}
