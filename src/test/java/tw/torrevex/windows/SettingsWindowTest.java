/*
 * Writes a preferences.dat with known packed bits and checks both directions through the settings
 * window: the general tab shows the decoded values, and changes made in its combo boxes and
 * spinners come back as packed bits and strings. A separate server JVM is then started on the same
 * app-data folder to check that it reads the saved values. Both tests share the JVM-wide temporary
 * home from SettingsAppTesting, so each rewrites preferences.dat before opening the window.
 */
package tw.torrevex.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

import java.awt.Font;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;

import tw.torrevex.ui.widgets.SettingsWindow;

/**
 * Settings window and save settings.
 */
class SettingsWindowTest {
    // start association length 4, keyboard layout 2, font size 20, candidate lines 3, dimension 70 %,
    // full-shape punctuation off, mode-switching key Caps Lock, Shift+Space disabled,
    // language mode "default English".
    private static final long PACKED = 1L << 4 | 2L << 6 | 20L << 8 | 3L << 16 | 70L << 19
            | 1L << 26 | 3L << 28 | 1L << 32 | 2L << 33;

    @Test
    void generalTabShowsTheSavedPreferences() throws Exception {
        SettingsAppTesting.writePreferences(PACKED, "子夜", "Dialog", Font.BOLD, true, false, true);
        // With true, showSettings runs through invokeAndWait, so SettingsApp.window is already set
        // when the next line reads it.
        SettingsAppTesting.showSettings(true);
        SettingsWindow w = SettingsApp.window;

        JTabbedPane tabs = SettingsAppTesting.find(w.getDialog(), JTabbedPane.class, t -> true);
        assertEquals(4, tabs.getTabCount());
        assertEquals("子夜", w.getValue("themeName"));
        // Name and style come from writePreferences; size 20 comes from bits 8 to 15 of PACKED
        // (20L << 8).
        assertEquals(new Font("Dialog", Font.BOLD, 20), w.getValue("font"));
        assertEquals(70, w.getValue("dimensionPercentage"));
        assertEquals(3, w.getValue("candidateLines"));
        assertEquals("Caps Lock", w.getValue("modeSwitchingKey"));
        assertEquals("預設英文模式", w.getValue("languageMode"));
        // This label is the one for the value 2 in bits 6 and 7 of PACKED (2L << 6).
        assertEquals("倚天26鍵（忘形26鍵）", w.getValue("keyboardLayout"));
        assertEquals(true, w.getValue("shiftKeyToMoveSelectedCandidate"));
        // Follows from the last writePreferences flag (shiftIkjl) being true.
        assertEquals("[Shift]+[IKJL] 和 [Shift]+[EDSF]", w.getValue("shiftViKeysLayout"));
        assertEquals(false, w.getValue("outputFullShapePunctuation"));
        assertEquals(true, w.getValue("disableShiftSpace"));
    }

    @Test
    void okWritesTheChangedValuesToPreferences() throws Exception {
        SettingsAppTesting.writePreferences(PACKED, "子夜", "Dialog", Font.PLAIN, false, true, false);
        // Cleared so the wait below cannot pass on the window left by the other test.
        SettingsApp.window = null;
        // With false, showSettings returns at once, so the window must be polled for.
        SettingsAppTesting.showSettings(false);
        SettingsAppTesting.waitFor(() -> SettingsApp.window != null && SettingsApp.window.getDialog().isShowing());
        SettingsWindow w = SettingsApp.window;
        // Every control is touched and OK is pressed inside one task on the Swing thread.
        SettingsAppTesting.onEdt(() -> {
            // The general tab's controls, changed as a user would.
            choose(w.getDialog(), "紫藤").setSelectedItem("紫藤");
            // Found by its current value, so it has to run before any other spinner is set to 70;
            // 70 is the dimension in bits 19 to 25 of PACKED.
            spinnerShowing(w.getDialog(), 70).setValue(45);
            choose(w.getDialog(), "Control").setSelectedItem("Control");
            choose(w.getDialog(), "預設中文模式").setSelectedItem("預設中文模式");
            // Found by the font size 20 from PACKED.
            spinnerShowing(w.getDialog(), 20).setValue(24);
            // The Integer 4 matches only a list whose items are Integers; the String "4" would not
            // match.
            choose(w.getDialog(), 4).setSelectedItem(4);
            // The layout list is found by its current label, and index 1 is then stored as 1 in
            // bits 6 and 7.
            choose(w.getDialog(), "倚天26鍵（忘形26鍵）").setSelectedIndex(1);
            JButton ok = SettingsAppTesting.find(w.getDialog(), JButton.class, b -> "確定".equals(b.getText()));
            assertNotNull(ok);
            ok.doClick();
            return null;
        });
        SettingsAppTesting.waitFor(() -> !w.getDialog().isShowing());
        // showSettings saves after the dialog closes, on the Swing thread.
        SettingsAppTesting.onEdt(() -> null);

        File file = new File(SettingsAppTesting.appDataDirectory(), "preferences.dat");
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // Same layout as writePreferences: the packed long, then the machine GUID's two
            // halves, skipped here, then the theme and font strings.
            long packed = in.readLong();
            in.readLong();
            in.readLong();
            // Mask 127 keeps the seven bits 19 to 25: the spinner's 45 replaces PACKED's 70.
            assertEquals(45, packed >>> 19 & 127);
            assertEquals(1, packed >>> 2 & 1, "suggestions, which the dialog turns on");
            // Mode-switching key: four bits from bit 28.
            assertEquals(ShiftKey.CONTROL.getCode(), packed >>> 28 & 15);
            assertEquals(RememberMode.DEFAULT_CHINESE.getCode(), packed >>> 33 & 3);
            assertEquals(1, packed >>> 6 & 3);
            assertEquals(24, packed >>> 8 & 255);
            // Candidate lines: three bits from bit 16, so at most 7.
            assertEquals(4, packed >>> 16 & 7);
            assertEquals("紫藤", in.readUTF());
            assertEquals("Dialog", in.readUTF());
        }

        // The server started on the same app-data folder shows them.
        JsonObject hello = serverReply("{\"m\":\"hello\",\"seq\":1,\"proto\":1}");
        JsonObject cfg = hello.get("cfg").asObject();
        assertEquals(2, cfg.getInt("layout", 0));
        assertEquals(4, cfg.getInt("lines", 0));
        assertEquals(24, cfg.getInt("fontSize", 0));
        assertEquals("紫藤", hello.get("theme").asObject().getString("name", ""));
    }

    /**
     * @return the drop-down list that offers that choice
     */
    private static JComboBox<?> choose(Window dialog, Object choice) {
        // Items are compared with equals, so the choice must have the same type as the list's
        // items.
        JComboBox<?> list = SettingsAppTesting.find(dialog, JComboBox.class, c -> {
            for (int i = 0; i < c.getItemCount(); i++) {
                if (choice.equals(c.getItemAt(i))) {
                    return true;
                }
            }
            return false;
        });
        assertNotNull(list, String.valueOf(choice));
        return list;
    }

    private static JSpinner spinnerShowing(Window dialog, int value) {
        // Matches only when the model value is an Integer equal to value; a spinner holding a Long
        // or Double never matches.
        JSpinner spinner = SettingsAppTesting.find(dialog, JSpinner.class, s -> Integer.valueOf(value).equals(s.getValue()));
        assertNotNull(spinner, String.valueOf(value));
        return spinner;
    }

    private static JsonObject serverReply(String request) throws Exception {
        // Runs winsrv.Main in its own JVM with --appdata set to the test folder, so it reads the
        // preferences.dat just saved; error output is discarded so it cannot fill a pipe.
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "tw.torrevex.winsrv.Main",
                "--appdata", SettingsAppTesting.appDataDirectory().getPath(), "--program", ".")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8))) {
            // A request is "1|" plus JSON plus a newline; the reply line is read as "R|1|"
            // followed by JSON.
            server.getOutputStream().write(("1|" + request + "\n").getBytes(StandardCharsets.UTF_8));
            server.getOutputStream().flush();
            String line = out.readLine();
            return Json.parse(line.substring("R|1|".length())).asObject();
        } finally {
            // Closing standard input ends the server's input, and waitFor holds the test until the
            // process has ended.
            server.getOutputStream().close();
            server.waitFor();
        }
    }
}
