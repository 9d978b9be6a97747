/*
 * Sends requests straight to TestServer's shared RequestDispatcher as JSON objects with a method,
 * an increasing seq and a client id, then checks the mode, cfg and theme parts of each reply. The
 * tests cover per-client sessions and language-mode settings, and the trad/simp and full/half
 * toggles with their bits in preferences.dat. They also cover sync reloading a preferences file
 * changed on disk, and openSettings running the settings app file or reporting it missing. All
 * tests share one server and one TorrevexSettings instance, so toggles are flipped back and the
 * language mode is reset at the end.
 */
package tw.torrevex.winsrv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tw.torrevex.winsrv.TestServer.comp;
import static tw.torrevex.winsrv.TestServer.settings;
import static tw.torrevex.winsrv.TestServer.start;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import tw.torrevex.windows.TorrevexSettings;
import tw.torrevex.windows.TorrevexSettings.LanguageMode;

/** Sessions, modes, settings sync and the settings app launch, through RequestDispatcher. */
class SessionTest {

    /**
     * Counts up from 1000 for each request sent from this class, separate from TestServer's own
     * counter.
     */
    private static int seq = 1000;

    private static JsonObject send(String cid, String method, String fields) throws Exception {
        // fields must be empty or begin with a comma, because it is pasted as text after the cid.
        return start().dispatch(Json.parse("{\"m\":\"" + method + "\",\"seq\":" + (++seq) + ",\"cid\":\"" + cid
                + "\"" + fields + "}").asObject());
    }

    private static boolean open(JsonObject reply) {
        // Tells whether the reply's mode says Chinese input is open, giving false when the key is
        // absent.
        return reply.get("mode").asObject().getBoolean("open", false);
    }

    private static void setLanguageMode(LanguageMode mode) {
        TorrevexSettings s = settings();
        // Passes every current value back unchanged except the literal 1 and the new language
        // mode, which is the last argument.
        s.updateSettingValues(s.getThemeName(), s.getDimensionPercentage(), s.getFontName(), s.getFontSize(),
                s.getFontStyle(), s.getCandidateLines(), 1, s.isShiftKeyToMoveSelectedCandidate(),
                s.isShiftViKeysToMoveSelectedCandidate(), s.isShiftIkjlKeysToMoveSelectedCandidate(),
                s.isOutputFullShapePunctuation(), s.isInputInFullForm(), s.isShowModeIcon(),
                s.getModeSwitchingKey(), s.isDisableShiftSpace(), mode);
    }

    private static long preferenceBits() throws Exception {
        // preferences.dat begins with one big-endian long of mode bits, which DataInputStream
        // reads here.
        try (DataInputStream in = new DataInputStream(new FileInputStream(
                new File(TestServer.appData, "preferences.dat")))) {
            return in.readLong();
        }
    }

    @Test
    void sessionsAreKeptPerClientAndTheLanguageModeFollowsEachApp() throws Exception {
        // With REMEMBER_PER_APP, each app's open state is kept apart, so the two clients below can
        // differ.
        setLanguageMode(LanguageMode.REMEMBER_PER_APP);
        send("word", "hello", ",\"proto\":1,\"exe\":\"WINWORD.EXE\"");
        send("word", "activate", "");
        send("word", "setOpenClose", ",\"open\":true");
        // A key while Chinese mode is open starts a composition on client word, which binding
        // client note must drop.
        send("word", "keyEvent", ",\"vk\":49,\"ch\":\"1\",\"ph\":\"down\"");
        send("note", "hello", ",\"proto\":1,\"exe\":\"notepad.exe\"");
        JsonObject noteFocus = send("note", "focusIn", "");
        assertTrue(noteFocus.get("cands").isNull(), "binding another client drops the composition");
        send("note", "setOpenClose", ",\"open\":false");
        // Focus returns to word still in Chinese mode, while note keeps the English mode it was
        // set to.
        assertTrue(open(send("word", "focusIn", "")), "Word's Chinese mode is remembered");
        assertFalse(open(send("note", "focusIn", "")), "Notepad's English mode is remembered");
        send("note", "focusOut", "");
        send("note", "compositionTerminated", "");
        send("note", "deactivate", "");
        // close ends the note session after focusOut, compositionTerminated and deactivate, and it
        // must succeed.
        assertTrue(send("note", "close", "").getBoolean("ok", false));

        // With DEFAULT_ENGLISH, activation closes Chinese input even right after it was opened.
        setLanguageMode(LanguageMode.DEFAULT_ENGLISH);
        send("word", "setOpenClose", ",\"open\":true");
        assertFalse(open(send("word", "activate", "")));
        // REMEMBER_SHARED is restored because later tests share this settings instance.
        setLanguageMode(LanguageMode.REMEMBER_SHARED);
    }

    @Test
    void modeTogglesFlipAndPersist() throws Exception {
        boolean traditional = settings().isTraditionalChinese();
        JsonObject reply = send("c1", "toggleTradSimp", "");
        assertEquals(!traditional, reply.get("mode").asObject().getBoolean("trad", traditional));
        // Bit 1 of the preference bits holds the trad state, so the file changes with each toggle,
        // and the second toggle restores it.
        assertEquals(!traditional, (preferenceBits() >> 1 & 1) == 1);
        send("c1", "toggleTradSimp", "");

        boolean full = settings().isFullShape();
        assertEquals(!full, send("c1", "toggleFullHalf", "").get("mode").asObject().getBoolean("full", full));
        // Full shape is stored in bit 3.
        assertEquals(!full, (preferenceBits() >> 3 & 1) == 1);
        send("c1", "toggleFullHalf", "");

        assertFalse(open(send("c1", "setOpenClose", ",\"open\":false")));
        assertTrue(open(send("c1", "setOpenClose", ",\"open\":true")));
    }

    @Test
    void syncReloadsPreferencesChangedOnDisk() throws Exception {
        start();
        File preferences = new File(TestServer.appData, "preferences.dat");
        long bits = preferenceBits();
        // Bits 16 to 18 hold the candidate line count. The new count is 3 when it is now 4 and 4
        // otherwise, so the value on disk always changes.
        int lines = (int) (bits >> 16 & 7) == 4 ? 3 : 4;
        try (RandomAccessFile file = new RandomAccessFile(preferences, "rw")) {
            // Clears the three bits and sets the new count, rewriting only the first eight bytes
            // of the file.
            file.writeLong(bits & ~(7L << 16) | (long) lines << 16);
        }
        // Moving the modified time ahead marks the file as changed for sync.
        preferences.setLastModified(System.currentTimeMillis() + 3000L);
        JsonObject reply = send("c1", "sync", "");
        // Both cfg and theme must report the new line count.
        assertEquals(lines, reply.get("cfg").asObject().getInt("lines", 0));
        assertEquals(lines, reply.get("theme").asObject().getInt("lines", 0));
    }

    @Test
    void openSettingsStartsTheSettingsAppOrSaysItIsMissing() throws Exception {
        start();
        File started = new File(TestServer.appData, "settings-app-started");
        // The settings app path becomes a shell script that only creates a marker file, so its
        // start can be seen.
        Files.writeString(TestServer.settingsApp.toPath(), "#!/bin/sh\ntouch '" + started + "'\n");
        assertTrue(TestServer.settingsApp.setExecutable(true));
        assertTrue(send("c1", "openSettings", "").getBoolean("ok", false));
        // The marker is polled every 50 ms for up to 100 tries.
        for (int i = 0; i < 100 && !started.exists(); i++) {
            Thread.sleep(50);
        }
        assertTrue(started.exists());

        // With the file gone, the same request must fail with an error instead.
        assertTrue(TestServer.settingsApp.delete());
        assertEquals("SettingsApp not found", send("c1", "openSettings", "").getString("err", ""));
    }
}
