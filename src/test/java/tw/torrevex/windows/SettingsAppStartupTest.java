package tw.torrevex.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import tw.torrevex.windows.qrcode.QrCodeBuilder;
import tw.torrevex.windows.qrcode.content.LicenseQrContent;
import tw.torrevex.windows.qrcode.format.ImageFormat;

/**
 * Issue 6, licence query, and issue 4, update download, as SettingsApp.main runs them at start-up
 * against the licence/update stand-in (stubs/license_server.py). The program runs in a JVM of its
 * own (SettingsAppDriver), since the download ends it with System.exit. license.dat is seeded as a
 * first sign-in leaves it (checkLicenseFile: the account, type 0).
 */
class SettingsAppStartupTest {
    private File home;
    private File appData;
    private File standInLog;
    private Process standIn;
    private Process app;

    @AfterEach
    void stop() throws InterruptedException {
        if (app != null) app.destroyForcibly().waitFor();
        if (standIn != null) standIn.destroy();
    }

    private void start(String account, String stateJson, String latest, String answer) throws Exception {
        appData = SettingsAppTesting.appDataDirectory();
        home = appData.getParentFile();
        Files.writeString(new File(appData, "torrevex.ini").toPath(), "log=y\n");
        SettingsManager.getInstance().saveLicense(account, Date.from(Instant.now().minus(10, ChronoUnit.DAYS)), 0);
        File state = new File(appData, "trials.json");
        Files.writeString(state.toPath(), stateJson);
        standInLog = new File(appData, "license_server.log");
        standIn = new ProcessBuilder("python3", new File("stubs/license_server.py").getAbsolutePath(), "--port", "0",
                "--latest", latest, "--state", state.getPath()).redirectError(standInLog).start();
        String ready = new BufferedReader(new InputStreamReader(standIn.getInputStream(), StandardCharsets.UTF_8)).readLine();
        assertNotNull(ready, "stand-in did not start");
        Files.writeString(new File(appData, "socks.json").toPath(), "{\"useSocksProxy\":false,"
                + "\"torrevexServerAddress\":\"127.0.0.1\",\"torrevexServerUdpPort\":\""
                + ready.replaceFirst("^ready udp=(\\d+) .*$", "$1") + "\"}");
        File tmp = Files.createTempDirectory(home.toPath(), "tmp").toFile();
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home, "-Djava.io.tmpdir=" + tmp, "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                SettingsAppDriver.class.getName(), answer)
                .redirectErrorStream(true).redirectOutput(new File(home, "app.out"));
        pb.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        pb.environment().put("CMD_STUB_LOG", new File(home, "cmd.log").getPath());
        app = pb.start();
    }

    /** Waits until the start-up query has rewritten license.dat with the stand-in's answer. */
    private SettingsManager queried(int licenseType) throws Exception {
        SettingsManager settings = SettingsManager.getInstance();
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
    void trialTimeLeftAndNoPromptWithoutANewerVersion() throws Exception {
        start("win|trial@test", "{}", "2.3.0", "no");
        SettingsManager settings = queried(1);
        assertEquals("win|trial@test", settings.getUserName());
        // The stand-in saw the account just now: its start date replaced the seeded one.
        String left = settings.getRemainingTrialMinutes();
        assertTrue(left.matches("28 天 |27 天 23 小時 5\\d 分"), left);
        // The QR code of the account section, built as loadAccountSection builds it.
        String machineId = settings.getMachineId().toString();
        LicenseQrContent qr = new LicenseQrContent("王小明").account(settings.getUserName());
        qr.machineId(machineId);
        int size = AppUtils.scaleValue(180);
        BufferedImage image = QrCodeBuilder.of(qr).withHint(EncodeHintType.CHARACTER_SET, "UTF-8")
                .format(ImageFormat.PNG).size(size, size).build();
        assertEquals("王小明\nwin|trial@test\n" + machineId, new QRCodeReader().decode(
                new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)))).getText());
        // A newer version would be offered one second after the answer.
        Thread.sleep(2500);
        String out = SettingsAppTesting.read(new File(home, "app.out"));
        assertFalse(out.contains("dialog"), out);
    }

    @Test
    void expiredAfter28Days() throws Exception {
        start("win|expired@test", "{\"win|expired@test\":\"" + Instant.now().minus(30, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS) + "\"}",
                "2.3.0", "no");
        SettingsManager settings = queried(2);
        assertEquals("win|expired@test", settings.getUserName());
        assertNull(settings.getRemainingTrialMinutes(), "the account section shows the expired text");
    }

    @Test
    void newerVersionIsDownloadedAndItsInstallerStarted() throws Exception {
        start("win|update@test", "{}", "9.9.9", "yes");
        assertTrue(app.waitFor(60, TimeUnit.SECONDS), "still running");
        String out = SettingsAppTesting.read(new File(home, "app.out"));
        assertEquals(0, app.exitValue(), out);
        assertTrue(out.contains("9.9.9，是否下载？"), out);
        assertTrue(out.contains("dialog 超注音下載進度 | <html>下載百分比：100%</html>"), out);
        File installer = new File(home, "9.9.9");
        assertEquals("ran " + installer.getAbsolutePath() + "\n", SettingsAppTesting.read(new File(home, "cmd.log")));
        Matcher announced = Pattern.compile("\"downloadURL\":\"(\\d+),").matcher(SettingsAppTesting.read(standInLog));
        assertTrue(announced.find());
        assertEquals(Long.parseLong(announced.group(1)), installer.length());
    }
}
