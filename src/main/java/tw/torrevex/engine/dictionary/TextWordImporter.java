/*
 * Imports words from a text reader as user phrases of type "U", one line at a time until end of
 * input. Each non-blank line has its length checked and gets reading slots either from its own
 * fields or from the dictionary. Lines that fail a check or throw when added are counted and
 * reported to the listener with a reason. Both totals are returned at the end.
 */
package tw.torrevex.engine.dictionary;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import tw.torrevex.dictionary.Dictionary;
import tw.torrevex.dictionary.WordComposer;

/**
 * 匯入文字檔詞彙: one word a line, "word [reading reading ...]". A line without readings
 * takes each character's reading from the dictionary.
 */
public final class TextWordImporter {
    /**
     * The type of user phrases the user added.
     */
    public static final String USER_TYPE = "U";

    /**
     * Told of the progress and of each line that could not be imported.
     */
    public interface Listener {
        void imported(int count, String word);

        void failed(String line, String reason) throws IOException;
    }

    private TextWordImporter() {
    }

    public static TextImportResult importWords(Dictionary dictionary, BufferedReader reader,
            Listener listener) throws IOException {
        int imported = 0;
        int failed = 0;
        String line;
        while ((line = reader.readLine()) != null) {
            // A byte order mark may open the file.
            String text = line.replace("\uFEFF", "").trim();
            // Lines that are blank after removing the mark and trimming count as neither imported
            // nor failed.
            if (text.isEmpty()) {
                continue;
            }
            // Fields are split on any run of whitespace. In "詞彙 ㄘˊ ㄏㄨㄟˋ" the word is "詞彙" and the
            // two reading fields match its two characters.
            String[] fields = text.split("\\s+");
            String word = fields[0];
            int length = word.codePointCount(0, word.length());
            String reason = null;
            char[][] slots = null;
            // A one-character word fails with reason "length 1".
            if (length < Readings.MIN_LENGTH || length > Readings.MAX_LENGTH) {
                reason = "length " + length;
            } else if (fields.length > 1) {
                // Readings are matched against code points, so "詞彙 ㄘˊ" fails: one reading for two
                // characters.
                if (fields.length - 1 != length) {
                    reason = "readings do not match the characters";
                } else {
                    slots = new char[length][];
                    for (int i = 0; i < length; i++) {
                        // Given readings are split into slots as written; they are not looked up
                        // in the dictionary.
                        slots[i] = WordComposer.splitToSlots(fields[i + 1]);
                    }
                }
            } else {
                List<String> words = Collections.singletonList(word);
                Map<Integer, String> readings = Readings.lookUp(dictionary, words);
                // The slots come back null when any character has no reading.
                slots = Readings.slotsOf(word, readings);
                if (slots == null) {
                    reason = "no reading";
                }
            }
            if (slots == null) {
                failed++;
                // The listener gets the raw line, before trimming. An IOException from it ends the
                // import and propagates out.
                listener.failed(line, reason);
                continue;
            }
            try {
                dictionary.addUserPhrase(word, slots, USER_TYPE);
                imported++;
                listener.imported(imported, word);
            } catch (RuntimeException ex) {
                failed++;
                listener.failed(line, String.valueOf(ex.getMessage()));
            }
        }
        return new TextImportResult(imported, failed);
    }
}
