package tw.torrevex.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import tw.torrevex.core.db.Cursor;
import tw.torrevex.core.db.Database;
import tw.torrevex.dictionary.Dictionary;
import tw.torrevex.dictionary.WordComposer;
import tw.torrevex.engine.dictionary.ContactImporter;
import tw.torrevex.engine.dictionary.ImportResult;
import tw.torrevex.state.StateMachine;

/**
 * Contacts: contact names go into the user database as type C, which the delete button removes
 * again; the user's other words stay. (The text word list goes in through its button in
 * UserWordsButtonsTest.)
 */
class UserWordsImportTest {

    @Test
    void contactNamesReachTheUserDatabaseAndLeaveItAgain() throws Exception {
        SettingsAppTesting.appDataDirectory();
        UserDataManager userData = UserDataManager.getInstance();
        SettingsManager settings = SettingsManager.getInstance();
        Dictionary dictionary = Dictionary.create(settings, userData);
        StateMachine.getInstance(null, settings, null);
        dictionary.setClock(WordComposer.getInstance(null, settings, userData));
        dictionary.ensureOpen();

        Database db = userData.getDatabase();
        // A word of the user's own, which clearing the contacts leaves alone.
        db.execSQL("INSERT INTO user_phrase VALUES (?,?,?,?)", new Object[] { "巴巴", 0, 1, "U" });
        ImportResult contacts = ContactImporter.importNames(dictionary, db, Set.of("八八八", "Bob Lee"), null);
        assertEquals(1, contacts.count);
        assertEquals(List.of("Bob Lee"), contacts.skipped);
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
