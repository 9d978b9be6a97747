package tw.torrevex.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Single instance: started a second time, the settings app asks the first to come to the
 * front and exits; the first goes on.
 */
class SingleInstanceTest {

    /**
     * The child gets its own user.home, so its app-data folder, settings and log are the temporary
     * ones. Its output is discarded, so the log file is all the test can read.
     */
    private static Process start(File home) throws Exception {
        return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), SettingsApp.class.getName())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    @Test
    void secondStartBringsTheFirstToTheFrontAndExits() throws Exception {
        File home = Files.createTempDirectory("single-instance").toFile();
        File appData = new File(home, "Torrevex");
        assertTrue(appData.mkdirs());
        Files.writeString(new File(appData, "torrevex.ini").toPath(), "log=y\n");
        File log = new File(appData, "torrevex.log");
        Process first = start(home);
        try {
            // The first builds its window right after writing its settings.
            SettingsAppTesting.waitFor(() -> SettingsAppTesting.read(log).contains("Write settings file"), 30000);
            // The settings line is logged before the window exists, so this pause gives the first
            // time to finish its window before the second start reaches it.
            Thread.sleep(1000);
            Process second = start(home);
            assertTrue(second.waitFor(30, TimeUnit.SECONDS), "the second start exits");
            assertEquals(0, second.exitValue());
            String text = SettingsAppTesting.read(log);
            assertTrue(text.contains("[SettingsApp] I'm already running."), text);
            // The first's handler logs its (hidden) line as it brings its window to the front.
            SettingsAppTesting.waitFor(() -> SettingsAppTesting.read(log).contains("[SettingsApp] \n"), 10000);
            assertTrue(first.isAlive());
        } finally {
            // In finally, so the first process never outlives a failed assertion.
            first.destroy();
            first.waitFor(10, TimeUnit.SECONDS);
        }
    }
}
