package tw.torrevex.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import tw.torrevex.winsrv.Main;

/**
 * The license query and the update download, as SettingsApp.main runs them at start-up against the
 * license/update stand-in (stubs/license_server.py), which refuses every license. The program runs
 * in a JVM of its own (SettingsAppDriver), since the download ends it with System.exit. license.dat
 * is the trial license that the server's --createTrialLicense writes.
 */
class SettingsAppStartupTest {
    private File home;
    private File appData;
    private Process app;

    @AfterEach
    void stop() throws InterruptedException {
        // The process is gone before the next test rewrites files in the same app-data folder,
        // which appDataDirectory keeps for the whole JVM.
        if (app != null) app.destroyForcibly().waitFor();
    }

    private void start(String latest, String answer) throws Exception {
        appData = SettingsAppTesting.appDataDirectory();
        home = appData.getParentFile();
        Files.writeString(new File(appData, "torrevex.ini").toPath(), "log=y\n");
        Main.main(new String[] { "--createTrialLicense" });
        // Port 0 lets the stub pick a free port. Its ready line reports the port it picked.
        int port = SettingsAppTesting.startStandIn("udp", "license_server.py", "--port", "0", "--latest", latest);
        // socks.json, with the proxy off, is what points the child's license query at the stub's
        // UDP port.
        Files.writeString(new File(appData, "socks.json").toPath(), "{\"useSocksProxy\":false,"
                + "\"torrevexServerAddress\":\"127.0.0.1\",\"torrevexServerUdpPort\":\"" + port + "\"}");
        File tmp = Files.createTempDirectory(home.toPath(), "tmp").toFile();
        // The child's user.home is the parent of this JVM's app-data folder, so both processes
        // read the same license.dat and socks.json.
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home, "-Djava.io.tmpdir=" + tmp, "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                SettingsAppDriver.class.getName(), answer)
                .redirectErrorStream(true).redirectOutput(new File(home, "app.out"));
        // stubs/ comes first on PATH, so commands the app runs resolve to the stubs. These record
        // "ran <path>" in CMD_STUB_LOG.
        pb.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        pb.environment().put("CMD_STUB_LOG", new File(home, "cmd.log").getPath());
        app = pb.start();
    }

    /** Waits until the start-up query has rewritten license.dat with the stand-in's answer. */
    private SettingsManager queried(int licenseType) throws Exception {
        SettingsManager settings = SettingsManager.getInstance();
        // license.dat is reloaded on every poll. An IOException while it is absent or half-written
        // counts as "not yet".
        SettingsAppTesting.waitFor(() -> {
            try {
                settings.loadLicense();
                return settings.getLicenseType() == licenseType;
            } catch (IOException ex) {
                return false;
            }
        }, 30000);
        return settings;
    }

    @Test
    void theRefusalMarksTheTrialExpiredAndNoNewerVersionIsOffered() throws Exception {
        start("2.3.0", "no");
        // Type 2 is the expired state the refusal leaves.
        SettingsManager settings = queried(2);
        assertEquals("win|drill@test", settings.getUserName());
        // The server, told to sync, reads the expired trial: it commits nothing.
        TorrevexSettings server = TorrevexSettings.getInstance();
        server.resetLicenseState();
        assertTrue(server.isTrialPeriodExpired());
        // A newer version would be offered one second after the answer.
        Thread.sleep(2500);
        String out = SettingsAppTesting.read(new File(home, "app.out"));
        assertFalse(out.contains("dialog"), out);
    }

    @Test
    void newerVersionIsDownloadedAndItsInstallerStarted() throws Exception {
        start("9.9.9", "yes");
        // A true result means the driver JVM ended, which here is the System.exit after the
        // download.
        assertTrue(app.waitFor(60, TimeUnit.SECONDS), "still running");
        String out = SettingsAppTesting.read(new File(home, "app.out"));
        assertEquals(0, app.exitValue(), out);
        assertTrue(out.contains("9.9.9，是否下载？"), out);
        assertTrue(out.contains(" | <html>下載百分比：100%</html>"), out);
        File installer = new File(home, "9.9.9");
        assertEquals("ran " + installer.getAbsolutePath() + "\n", SettingsAppTesting.read(new File(home, "cmd.log")));
        // The number that opens the logged downloadURL must equal the length of the downloaded
        // file.
        Matcher announced = Pattern.compile("\"downloadURL\":\"(\\d+),").matcher(SettingsAppTesting.read(new File(appData, "license_server.py.log")));
        assertTrue(announced.find());
        assertEquals(Long.parseLong(announced.group(1)), installer.length());
    }
}
