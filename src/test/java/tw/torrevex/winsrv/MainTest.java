/*
 * Runs winsrv Main as a separate JVM on a temporary app-data folder, feeding request lines on
 * stdin and reading reply lines from stdout. Requests are id|json lines and replies come back as
 * R|id|json, which reply picks out by id. One test creates a trial license in a first run and sees
 * hello report it in a second. The other checks the replies to ping, a wrong protocol, an unknown
 * method and unparseable input.
 */
package tw.torrevex.winsrv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server process as its client starts it: options on the command line, lines on stdin. */
class MainTest {

    /**
     * JUnit gives each test its own empty folder, so the license file written by one test is not
     * seen by another.
     */
    @TempDir
    Path appData;

    /** Runs Main, sends {@code input} and reads {@code replies} lines before closing its stdin. */
    private List<String> runMain(String input, int replies, String... options) throws Exception {
        // Fixed --appdata, --program and --version options come first, and each test's own options
        // are appended after them.
        List<String> command = new ArrayList<>(List.of(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName(),
                "--appdata", appData.toString(), "--program", ".", "--version", "9.8.7"));
        command.addAll(List.of(options));
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().flush();
        List<String> lines = new ArrayList<>();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // Stops after the expected number of lines so reading never waits for output that will not
        // come; with replies set to 0 nothing is read.
        for (String line; lines.size() < replies && (line = out.readLine()) != null; ) {
            lines.add(line);
        }
        // Closing stdin lets Main finish, and the process must then exit within 30 seconds.
        process.getOutputStream().close();
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        return lines;
    }

    private static JsonObject reply(List<String> lines, String id) {
        for (String line : lines) {
            if (line.startsWith("R|" + id + "|")) {
                // The JSON begins after the second bar, searched for from index 2, past the
                // leading R|.
                return Json.parse(line.substring(line.indexOf('|', 2) + 1)).asObject();
            }
        }
        throw new AssertionError("no reply " + id + " in " + lines);
    }

    @Test
    void trialLicenseThenHelloShowsTheTrial() throws Exception {
        // This run gets empty input and no expected replies; it exists only for the license file
        // it writes.
        runMain("", 0, "--createTrialLicense");
        assertTrue(Files.exists(appData.resolve("license.dat")));

        List<String> lines = runMain("h|{\"m\":\"hello\",\"seq\":1,\"proto\":1}\n", 1);
        JsonObject hello = reply(lines, "h");
        assertTrue(hello.getBoolean("ok", false));
        assertEquals(1, hello.getInt("proto", 0));
        assertEquals("9.8.7", hello.getString("ver", ""));
        // Besides version and protocol, hello carries the license, mode, config and theme objects.
        assertTrue(hello.get("lic").asObject().getBoolean("trial", false));
        for (String key : new String[] { "mode", "cfg", "theme" }) {
            assertTrue(hello.get(key).isObject(), key);
        }
    }

    @Test
    void pingWrongProtocolUnknownMethodAndGarbageGetTheirReplies() throws Exception {
        // Only four replies are read, one for each id; the last line has no bar and so no id to
        // look up.
        List<String> lines = runMain("p|{\"m\":\"ping\",\"seq\":7}\n"
                + "h|{\"m\":\"hello\",\"seq\":2,\"proto\":2}\n"
                + "u|{\"m\":\"fly\",\"seq\":3}\n"
                + "g|not json\n"
                + "no bar here\n", 4);
        // ping echoes the request's seq, which is 7 here.
        assertEquals(7, reply(lines, "p").getInt("seq", 0));
        // The client's proto 2 against the server's 1 is refused, and the error names both
        // numbers.
        assertEquals("protocol version mismatch: client 2, server 1", reply(lines, "h").getString("err", ""));
        assertEquals("unknown method: fly", reply(lines, "u").getString("err", ""));
        JsonObject garbage = reply(lines, "g");
        assertFalse(garbage.getBoolean("ok", true));
        assertEquals("unparseable request", garbage.getString("err", ""));
    }
}
