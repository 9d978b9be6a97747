/*
 * Imports a set of names as user phrases of type "C". Each name is trimmed and kept only if it has
 * 2 to 8 code points. The readings for the code points of all kept names are then fetched in one
 * dictionary call. For each kept name, reading slots are built; the name is skipped if it is
 * already stored as a contact name, and added otherwise. Names with a character that has no
 * reading go into the result's skipped list, while already-imported names are neither counted nor
 * listed. The listener may be null.
 */
package tw.torrevex.engine.dictionary;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tw.torrevex.core.db.Cursor;
import tw.torrevex.core.db.Database;
import tw.torrevex.dictionary.Dictionary;

/**
 * 匯入聯絡人姓名: each name whose characters all have a reading becomes a user
 * phrase of type "C".
 */
public final class ContactImporter {
    /**
     * The type of user phrases that are contact names.
     */
    public static final String CONTACT_TYPE = "C";

    /**
     * Told of each name imported.
     */
    public interface ProgressListener {
        void imported(int count, String name);
    }

    private ContactImporter() {
    }

    /**
     * @param database the user database, asked which names are already imported
     */
    public static ImportResult importNames(Dictionary dictionary, Database database,
            Set<String> names, ProgressListener listener) {
        List<String> candidates = new ArrayList<>();
        for (String name : names) {
            String trimmed = name.trim();
            // Length counts code points, not chars. A one- or nine-character name is dropped here
            // and does not appear in the skipped list.
            int length = trimmed.codePointCount(0, trimmed.length());
            if (length >= Readings.MIN_LENGTH && length <= Readings.MAX_LENGTH) {
                candidates.add(trimmed);
            }
        }
        // One lookup covers every character of every kept name, so the dictionary is not asked
        // again for each name.
        Map<Integer, String> readings = Readings.lookUp(dictionary, candidates);
        List<String> skipped = new ArrayList<>();
        int count = 0;
        for (String name : candidates) {
            char[][] slots = Readings.slotsOf(name, readings);
            if (slots == null) {
                skipped.add(name);
                continue;
            }
            if (isImported(database, name)) {
                continue;
            }
            dictionary.addUserPhrase(name, slots, CONTACT_TYPE);
            count++;
            // The count passed is the running total including this name, so the first call gets 1.
            if (listener != null) {
                listener.imported(count, name);
            }
        }
        return new ImportResult(count, skipped);
    }

    /**
     * With no database, every name counts as new. Otherwise a name counts as imported when any
     * user_phrase row has the same phrase and type "C". The finally block closes the cursor even
     * if reading it throws.
     */
    private static boolean isImported(Database database, String name) {
        if (database == null) {
            return false;
        }
        Cursor cursor = database.query("user_phrase", new String[] { "phrase" },
                "phrase=? AND type=?", new String[] { name, CONTACT_TYPE }, null, null, null);
        try {
            return cursor.moveToFirst() && !cursor.isAfterLast();
        } finally {
            cursor.close();
        }
    }
}
