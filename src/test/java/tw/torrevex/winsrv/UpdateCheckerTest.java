package tw.torrevex.winsrv;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import tw.torrevex.windows.TorrevexSettings;

/**
 * The server's update notice against stubs/license_server.py, the stand-in for the
 * product's UDP license/update server, reached through socks.json in the app-data folder of
 * the tests' server (TestServer: trial license made as --createTrialLicense makes it).
 */
@Timeout(60)
class UpdateCheckerTest {
    private static final String RUNNING = "2.3.0";

    private static Path appData;

    private final List<Process> standIns = new ArrayList<>();
    /**
     * A fake clock, handed to the checker as now::get, lets the tests skip past delays without
     * waiting.
     */
    private final AtomicLong now = new AtomicLong(System.currentTimeMillis());
    /**
     * Counts every query the checker sends, whether or not it is answered.
     */
    private final AtomicInteger queries = new AtomicInteger();

    @BeforeAll
    static void serverWithTrialLicense() throws Exception {
        TestServer.start();
        appData = TestServer.appData.toPath();
        // The checks below rely on the trial license being valid.
        assertTrue(TorrevexSettings.getInstance().isUserAuthenticated());
    }

    @AfterEach
    void stopStandIns() throws Exception {
        for (Process p : standIns) {
            p.destroy();
            p.waitFor(5, TimeUnit.SECONDS);
        }
        Files.deleteIfExists(appData.resolve("socks.json"));
        Files.deleteIfExists(appData.resolve(UpdateState.FILE_NAME));
    }

    @Test
    void newerVersionIsWrittenToUpdateDatAndPending() throws Exception {
        startStandIn("9.9.9");
        File updateDat = updateDat();
        UpdateChecker checker = checker(RUNNING, updateDat);

        checker.tick(); // still inside the start-up delay
        assertEquals(0, queries.get());

        // One millisecond past the start-up delay makes the next tick query.
        now.addAndGet(UpdateChecker.STARTUP_DELAY_MS + 1);
        checker.tick();
        assertEquals(1, queries.get());
        assertTrue(checker.isUpdatePending());
        // What the pending update changes that can be seen is update.dat, which names the announced
        // version (the prompt it adds to the composing row is a hidden string, blank).
        assertEquals(List.of(Long.toString(now.get()), "9.9.9", RUNNING), Files.readAllLines(updateDat.toPath()));
        // A new checker (a restarted server) picks the notice up from update.dat.
        assertTrue(checker(RUNNING, updateDat).isUpdatePending());
    }

    @Test
    void equalOrOlderAnnouncedVersionIsNotPending() throws Exception {
        startStandIn("2.3.0");
        // Versions compare by number: 2.10.0 is newer than the announced 2.3.0, though it sorts
        // first as text.
        for (String running : new String[] {"2.3.0", "2.10.0"}) {
            File updateDat = updateDat();
            UpdateChecker checker = checker(running, updateDat);
            now.addAndGet(UpdateChecker.STARTUP_DELAY_MS + 1);
            checker.tick();
            assertFalse(checker.isUpdatePending(), running);
            assertTrue(updateDat.exists(), running); // the check itself was done
            // A check that finds nothing newer still writes update.dat, with an empty latest
            // version.
            assertEquals("", UpdateState.load(updateDat, running).latestVersion, running);
        }
    }

    @Test
    void standInDownBacksOffThenRecovers() throws Exception {
        Process down = startStandIn("9.9.9");
        down.destroy(); // socks.json still points at its port; nothing listens there
        down.waitFor(5, TimeUnit.SECONDS);
        File updateDat = updateDat();
        UpdateChecker checker = checker(RUNNING, updateDat);

        now.addAndGet(UpdateChecker.STARTUP_DELAY_MS + 1);
        assertDoesNotThrow(checker::tick); // waits for the socket timeout, then backs off
        assertEquals(1, queries.get());
        assertFalse(checker.isUpdatePending());
        assertFalse(updateDat.exists());

        // One poll interval after the failure is still shorter than the retry backoff, so no query
        // is sent.
        now.addAndGet(UpdateChecker.POLL_INTERVAL_MS); // next poll, still inside the backoff
        checker.tick();
        assertEquals(1, queries.get());

        startStandIn("9.9.9");
        // Now past the backoff, counted from the failed query.
        now.addAndGet(UpdateChecker.RETRY_BACKOFF_MS);
        checker.tick();
        assertEquals(2, queries.get());
        assertTrue(checker.isUpdatePending());
    }

    private UpdateChecker checker(String running, File updateDat) {
        UpdateChecker.Transport udp = new UpdateChecker.UdpTransport();
        // Wraps the real UDP transport only to count the queries.
        UpdateChecker.Transport counting = request -> {
            queries.incrementAndGet();
            return udp.query(request);
        };
        return new UpdateChecker(updateDat, running, TorrevexSettings.getInstance(),
                TestServer.service.log(), counting, now::get);
    }

    private static File updateDat() throws IOException {
        File f = appData.resolve(UpdateState.FILE_NAME).toFile();
        // Each check starts without an earlier notice on disk.
        Files.deleteIfExists(f.toPath());
        return f;
    }

    /** Starts the stand-in on a free loopback port and points socks.json at it. */
    private Process startStandIn(String latest) throws IOException {
        Path script = Paths.get("stubs", "license_server.py").toAbsolutePath();
        // Port 0 lets the script take a free port, which it reports on its first line; its stderr
        // is appended to a log in app data.
        Process p = new ProcessBuilder("python3", script.toString(), "--port", "0",
                "--latest", latest)
                .redirectError(ProcessBuilder.Redirect.appendTo(
                        appData.resolve("license_server.log").toFile()))
                .start();
        standIns.add(p);
        String ready = new BufferedReader(new InputStreamReader(
                p.getInputStream(), StandardCharsets.UTF_8)).readLine();
        assertNotNull(ready, "stand-in did not start");
        // Takes the digits from "ready udp=<port> ..."; a line of another shape is kept whole and
        // makes no valid port.
        String port = ready.replaceFirst("^ready udp=(\\d+) .*$", "$1");
        // The shape the settings app's proxy dialog saves (SocksProxySettings), proxy off.
        Files.write(appData.resolve("socks.json"), ("{\"useSocksProxy\":false,"
                + "\"socksVersion\":\"5\",\"socksServer\":\"\",\"socksPort\":\"\","
                + "\"enableSocksAuth\":false,\"socksUserName\":\"\",\"socksPassword\":\"\","
                + "\"torrevexServerAddress\":\"127.0.0.1\",\"torrevexServerUdpPort\":\"" + port
                + "\"}").getBytes(StandardCharsets.UTF_8));
        return p;
    }
}
