/*
 * Starts the settings app in a separate JVM with --aot-training and a temporary home directory,
 * then checks that it exits 0 within a minute. It also checks that its log has no failure line and
 * that it wrote preferences.dat.
 */
package tw.torrevex.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * --aot-training: the window is laid out without being shown, and the app exits 0.
 */
class AotTrainingTest {

    @Test
    void aotTrainingLaysOutTheWindowAndExits(@TempDir File home) throws Exception {
        File appData = new File(home, "Torrevex");
        // mkdirs must create the folder, since the temp directory starts empty.
        assertTrue(appData.mkdirs());
        // log=y turns the log on, so a failed layout would show in torrevex.log.
        Files.writeString(new File(appData, "torrevex.ini").toPath(), "log=y\n");
        // Surefire's test class path is used when set, and the JVM's own class path otherwise, so
        // the child process sees the test's classes.
        String classPath = System.getProperty("surefire.test.class.path",
                System.getProperty("java.class.path"));
        // Overriding user.home points the child at the temporary folder, where the test expects it
        // to find torrevex.ini and write its log and preferences.
        Process process = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home.getAbsolutePath(), "-cp", classPath,
                SettingsApp.class.getName(), "--aot-training")
                .redirectErrorStream(true)
                .redirectOutput(new File(home, "out.txt"))
                .start();
        // waitFor returns false if the child is still running after 60 seconds, which fails the
        // test before exitValue is read.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "still running");
        assertEquals(0, process.exitValue());
        String log = Files.readString(new File(appData, "torrevex.log").toPath(), StandardCharsets.UTF_8);
        // The whole log is passed as the assertion message, so a failure shows what the child
        // wrote.
        assertFalse(log.contains("AOT training run failed"), log);
        assertTrue(new File(appData, "preferences.dat").exists());
    }
}
