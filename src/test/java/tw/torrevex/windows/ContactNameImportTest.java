package tw.torrevex.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Container;
import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Contact names: signed in through the sign-in stand-in with trial time left (this test answers the
 * license query itself), the import button brings the stand-in's contact names that have readings
 * into the user database as type C phrases, and the delete button takes them out again.
 */
class ContactNameImportTest {

    @Test
    void contactNamesWithReadingsAreImportedAndDeleted() throws Exception {
        Container account = SettingsAppTesting.openSignedOut(SettingsAppTesting.answerLicenseQueries(
                "{\"validLicensed\":false,\"trialPeriodExpired\":false}"), "八八八\nBob Lee\n");
        SettingsAppTesting.signIn(account, null);
        // The import button appears only once the sign-in and the license answer have filled the
        // tab.
        SettingsAppTesting.waitFor(() -> button(account, "匯入Google聯絡人姓名") != null, 30000);

        press(button(account, "匯入Google聯絡人姓名"));
        // The count, then the names without readings: the text around the count is hidden.
        assertEquals("11個姓名含有查不到讀音的字，未匯入。", SettingsAppTesting.answerDialog("匯入聯絡人姓名"));
        // 八八八 has three characters, so it is stored in user_phrase_3.
        assertEquals(List.of("八八八"), contactNames());

        press(button(account, "從用戶詞庫中刪除聯絡人"));
        assertEquals("確定要從用戶詞庫中刪除之前匯入的聯絡人姓名嗎？", SettingsAppTesting.answerDialog("清除聯絡人姓名"));
        assertEquals("清除完成。", SettingsAppTesting.answerDialog("清除聯絡人姓名"));
        assertEquals(List.of(), contactNames());
    }

    /**
     * Looked up on the Swing thread; returns null while no such button exists.
     */
    private static JButton button(Container account, String text) {
        try {
            return SettingsAppTesting.onEdt(() -> SettingsAppTesting.find(account, JButton.class,
                    b -> String.valueOf(b.getText()).contains(text)));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void press(JButton button) {
        // Clicked later on the Swing thread so that the test thread stays free to answer the
        // dialogs the click opens.
        SwingUtilities.invokeLater(button::doClick);
    }

    private static List<String> contactNames() throws Exception {
        return SettingsAppTesting.query(new File(SettingsAppTesting.appDataDirectory(), "user_words_phrases.db"),
                "SELECT phrase FROM user_phrase_3 WHERE type=?", "C");
    }
}
