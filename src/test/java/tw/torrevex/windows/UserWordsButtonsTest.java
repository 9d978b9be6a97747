/*
 * Drives each user-words action the way its button does and checks the results from outside. The
 * outside results are the dialog message, the import log the message points to, and the SQLite
 * user database in the app-data folder. For the text import, a server process started on that same
 * folder is also checked. press queues the action on the Swing thread, answers its file chooser
 * when a file or folder is given, and returns the text of the dialog with the given title. logOf
 * cuts the log path out of that text after LOG_PREFIX. assertHiddenQueryFailed checks that the
 * failure text and the log agree.
 */
package tw.torrevex.windows;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eclipsesource.json.Json;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tw.torrevex.ui.common.Action;
import tw.torrevex.windows.db.UserDatabase;

/**
 * The user-words buttons: each action is pressed as its button presses it (on the Swing
 * thread), its file chooser answered and its dialog closed with OK.
 */
class UserWordsButtonsTest {
    /**
     * Marks where a failure message ends and the import log path begins. Both logOf and
     * assertHiddenQueryFailed split messages at it, so it must match the action's message text
     * exactly, trailing space included.
     */
    private static final String LOG_PREFIX = "請參閱匯入日誌: ";
    private static File appData;
    private static File home;

    @BeforeAll
    static void folders() throws Exception {
        appData = SettingsAppTesting.appDataDirectory();
        // Input files and export folders are made under this JVM's user home, and the chooser
        // answers below point there.
        home = new File(System.getProperty("user.home"));
    }

    @Test
    void textWordListReachesTheUserDatabaseAndTheServerOffersIt() throws Exception {
        File list = new File(home, "words.txt");
        // 實事 takes its readings from the dictionary; 北 is not in it, so 台北 fails.
        Files.writeString(list.toPath(), "實事\n台北\n", StandardCharsets.UTF_16);
        // The chooser is answered with the list file, and the returned text is the message of the
        // dialog that carries the import's title.
        String message = press(new ImportTextWordsAction(), list, "匯入使用者詞彙");
        // 1 imported, then 1 failed: the text around the first count is a hidden string.
        assertTrue(message.startsWith("11個無法處理的項目。" + LOG_PREFIX), message);
        // The log holds one CRLF-ended line per failed entry, read back in the platform charset,
        // so only the 台北 line appears in it.
        assertEquals("台北 (no reading)\r\n", Files.readString(logOf(message).toPath(), Charset.defaultCharset()));
        // The imported phrase is stored with type U in user_phrase_2, and the failed one is
        // absent.
        assertEquals(List.of("實事"), SettingsAppTesting.query(userDb(), "SELECT phrase FROM user_phrase_2 WHERE type=?", "U"));

        // The server on the same app-data folder: ㄕˊㄕˋ (g6g4) gives 實事, not the dictionary's 時事.
        server("--createTrialLicense").waitFor(30, TimeUnit.SECONDS);
        // This run starts after the trial-license run has been waited for, so it finds the license
        // file in the shared app-data folder.
        Process server = server("--program", ".", "--version", "2.3.0");
        // Each request line is an id, a bar and a JSON object: hello binds client c1 and
        // setOpenClose opens Chinese input before any key is sent.
        StringBuilder in = new StringBuilder("h|{\"m\":\"hello\",\"seq\":1,\"proto\":1,\"cid\":\"c1\"}\n"
                + "o|{\"m\":\"setOpenClose\",\"seq\":2,\"cid\":\"c1\",\"open\":true}\n");
        // Key events take seq 3 onward and reuse their seq as the line id, so the id of any key's
        // reply is known in advance.
        int seq = 3;
        // Each of the four keys is sent down, then up, giving seq 3 to 10; vk is the upper-case
        // character code, as for letter and digit keys.
        for (char key : "g6g4".toCharArray()) {
            for (String phase : new String[] { "down", "up" }) {
                in.append(seq).append("|{\"m\":\"keyEvent\",\"seq\":").append(seq++).append(",\"cid\":\"c1\",\"vk\":")
                        .append((int) Character.toUpperCase(key)).append(",\"ch\":\"").append(key)
                        .append("\",\"ph\":\"").append(phase).append("\"}\n");
            }
        }
        // All requests are written at once while stdin stays open, so the server keeps running
        // while its replies are read.
        server.getOutputStream().write(in.toString().getBytes(StandardCharsets.UTF_8));
        server.getOutputStream().flush();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String reply = null;
        // Reads until the reply to the last key-down is found or output ends. After the loop seq
        // is 11, so seq - 2 = 9 is the down of the final key, 4. A reply line is R|id|json, and
        // the JSON begins after the second bar.
        for (String line; reply == null && (line = out.readLine()) != null; ) {
            reply = line.startsWith("R|" + (seq - 2) + "|") ? line.substring(line.indexOf('|', 2) + 1) : null;
        }
        // Closing stdin ends the server's input, letting the process exit for the waitFor below.
        server.getOutputStream().close();
        assertTrue(server.waitFor(30, TimeUnit.SECONDS));
        // After the tone key, the composition must read as the user phrase 實事; the whole reply is
        // the failure message.
        assertEquals("實事", Json.parse(reply).asObject().get("comp").asObject().getString("text", null), reply);
    }

    @Test
    void exportWritesASqliteCopyToTheChosenFolder() throws Exception {
        UserDatabase db = new UserDatabase(userDb());
        // Adds a U-type row straight to user_phrase before the export, so the copy can be checked
        // for it.
        db.execSQL("INSERT INTO user_phrase VALUES (?,?,?,?)", new Object[] { "事實", 0, 1, "U" });
        db.close();
        File folder = Files.createTempDirectory(home.toPath(), "export").toFile();
        String message = press(new ExportUserDbAction(), folder, "匯出用戶詞庫檔");
        File copy = new File(folder, "user_words_phrases.db");
        // The message is a fixed prefix, a newline and the copy's absolute path; the copy keeps
        // the database's file name.
        assertEquals("已成功匯出至：\n" + copy.getAbsolutePath(), message);
        // Listing every table in name order checks the whole schema of the copy, not just the
        // table holding the row.
        List<String> tables = SettingsAppTesting.query(copy, "SELECT name FROM sqlite_master WHERE type=? ORDER BY name", "table");
        assertEquals(List.of("user_phrase", "user_phrase_2", "user_phrase_3", "user_phrase_4", "user_phrase_5",
                "user_phrase_6", "user_phrase_7", "user_phrase_8", "user_word"), tables);
        assertEquals(List.of("事實"), SettingsAppTesting.query(copy, "SELECT phrase FROM user_phrase WHERE phrase=?", "事實"));
    }

    @Test
    void userWordsToolCompactsTheDatabase() throws Exception {
        File file = userDb();
        // The recursive CTE counts from 1 up to the bound parameter and inserts one user_word row
        // per number, each with a 500-digit zero-padded text. With 2000 rows, this fills many
        // pages.
        String fill = "WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i+1 FROM n WHERE i<?) "
                + "INSERT INTO user_word SELECT printf('%0500d', i), '', 0, 0 FROM n";
        UserDatabase db = new UserDatabase(file);
        db.execSQL(fill, new Object[] { 2000 });
        // Deleting the rows with usage_cnt 0 frees pages without shrinking the file, and the
        // freelist check below proves there is space to reclaim.
        db.execSQL("DELETE FROM user_word WHERE usage_cnt=?", new Object[] { 0 });
        db.close();
        long before = file.length();
        assertTrue(Integer.parseInt(SettingsAppTesting.query(file, "PRAGMA freelist_count").get(0)) > 0);

        // No file is chosen for this action, so press skips the chooser and only answers the
        // dialog.
        assertEquals("用戶詞庫整理完成。", press(new UserWordsToolsAction(), null, "整理用戶詞庫"));
        // Compaction must empty the freelist and leave the file smaller than it was before.
        assertEquals("0", SettingsAppTesting.query(file, "PRAGMA freelist_count").get(0));
        assertTrue(file.length() < before, file.length() + " < " + before);
    }

    @Test
    void userDatabaseImportEndsInTheCodesFailureMessageAndLog() throws Exception {
        File backup = new File(home, "backup.db");
        // A freshly created, empty user database serves as the backup file the import reads.
        new UserDatabase(backup).close();
        assertHiddenQueryFailed(backup, press(new ImportUserDbAction(), backup, "匯入使用者詞彙"));
    }

    @Test
    void androidCzyIsDecryptedAndEndsInTheCodesFailureMessageAndLog() throws Exception {
        File plain = new File(home, "android.db");
        // This plain database is encrypted into the .czy file below, then decrypted once as a
        // check before the action uses it.
        new UserDatabase(plain).close();
        File czy = new File(home, "words.czy");
        // The .czy cipher, with the parameters AppUtils.createDecryptCipher uses.
        byte[] salt = new byte[8];
        Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("PBEWithMD5AndDES")
                .generateSecret(new PBEKeySpec("PBE_PASSPHRASE_PLACEHOLDER".toCharArray())),
                new PBEParameterSpec(salt, 19));
        // Closing the CipherOutputStream writes the final padded block, so the file is complete
        // only after this block ends.
        try (OutputStream out = new CipherOutputStream(new FileOutputStream(czy), cipher)) {
            out.write(Files.readAllBytes(plain.toPath()));
        }
        File check = new File(home, "check.db");
        // Decrypting to check.db and comparing bytes shows that the file round-trips before the
        // action is pressed.
        assertTrue(AppUtils.decryptFile(czy, check));
        assertArrayEquals(Files.readAllBytes(plain.toPath()), Files.readAllBytes(check.toPath()));
        assertHiddenQueryFailed(czy, press(new ImportAndroidWordsAction(), czy, "匯入使用者詞彙"));
        // The decrypted temporary copy is gone again.
        assertEquals(0, home.list((dir, name) -> name.startsWith("android_user_words_phrases_")).length);
    }

    /** The hidden query ("") fails: the code's own message names the file, and so does its log. */
    private static void assertHiddenQueryFailed(File file, String message) throws Exception {
        // The message must start with the chosen file's absolute path and an opening parenthesis,
        // so it names the file that failed.
        assertTrue(message.startsWith(file.getAbsolutePath() + " ("), message);
        // Everything before the log prefix is the failure text, and the log must hold exactly that
        // text followed by CRLF.
        String failure = message.substring(0, message.indexOf(LOG_PREFIX));
        assertEquals(failure + "\r\n", Files.readString(logOf(message).toPath(), Charset.defaultCharset()));
    }

    private static String press(Action action, File choice, String dialogTitle) throws Exception {
        // The action is queued on the Swing thread as its button would run it, which leaves this
        // thread free to answer the chooser and dialog it opens.
        SwingUtilities.invokeLater(action::perform);
        if (choice != null) {
            SettingsAppTesting.answerChooser(choice);
        }
        return SettingsAppTesting.answerDialog(dialogTitle);
    }

    private static File logOf(String message) {
        return new File(message.substring(message.indexOf(LOG_PREFIX) + LOG_PREFIX.length()));
    }

    private static File userDb() {
        return new File(appData, "user_words_phrases.db");
    }

    /**
     * Starts winsrv Main in a new JVM with this test's class path and the shared app-data folder,
     * so server and actions see one user database; stderr is discarded.
     */
    private static Process server(String... options) throws Exception {
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "tw.torrevex.winsrv.Main", "--appdata", appData.getPath()));
        command.addAll(List.of(options));
        return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    }
}
