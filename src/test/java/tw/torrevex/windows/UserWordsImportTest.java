package tw.torrevex.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import tw.torrevex.core.db.Cursor;
import tw.torrevex.core.db.Database;
import tw.torrevex.dictionary.Dictionary;
import tw.torrevex.dictionary.WordComposer;
import tw.torrevex.engine.dictionary.ContactImporter;
import tw.torrevex.engine.dictionary.ImportResult;
import tw.torrevex.engine.dictionary.TextImportResult;
import tw.torrevex.engine.dictionary.TextWordImporter;
import tw.torrevex.state.StateMachine;

/**
 * Issue 5, contacts and user words: a text word list and contact names go into the user
 * database (contacts as type C, which the delete button removes again).
 */
class UserWordsImportTest {

    @Test
    void wordsAndContactNamesReachTheUserDatabase() throws Exception {
        SettingsAppTesting.appDataDirectory();
        UserDataManager userData = UserDataManager.getInstance();
        SettingsManager settings = SettingsManager.getInstance();
        Dictionary dictionary = Dictionary.create(settings, userData);
        StateMachine.getInstance(null, settings, null);
        dictionary.setClock(WordComposer.getInstance(null, settings, userData));
        dictionary.ensureOpen();

        List<String> failures = new ArrayList<>();
        TextImportResult words = TextWordImporter.importWords(dictionary,
                new BufferedReader(new StringReader("巴巴 ㄅㄚ ㄅㄚ\n八\n")), new TextWordImporter.Listener() {
                    @Override
                    public void imported(int count, String word) {
                    }

                    @Override
                    public void failed(String line, String reason) {
                        failures.add(line);
                    }
                });
        assertEquals(1, words.imported);
        assertEquals(List.of("八"), failures);

        Database db = userData.getDatabase();
        ImportResult contacts = ContactImporter.importNames(dictionary, db, Set.of("八八八", "Bob Lee"), null);
        assertEquals(1, contacts.count);
        assertEquals(List.of("Bob Lee"), contacts.skipped);
        assertTrue(has(db, "巴巴", "U"));
        assertTrue(has(db, "八八八", "C"));

        SettingsApp.clearContacts();
        assertFalse(has(userData.getDatabase(), "八八八", "C"));
        assertTrue(has(userData.getDatabase(), "巴巴", "U"));
    }

    private static boolean has(Database db, String phrase, String type) {
        Cursor cursor = db.query("user_phrase", new String[] { "phrase" }, "phrase=? AND type=?",
                new String[] { phrase, type }, null, null, null);
        try {
            return cursor.moveToFirst() && !cursor.isAfterLast();
        } finally {
            cursor.close();
        }
    }
}
