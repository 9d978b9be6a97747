package tw.torrevex.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JEditorPane;

import org.junit.jupiter.api.Test;

/**
 * Help: the two video buttons of the help tab open the video link; the revisions page shows.
 * Under Xvfb there is no desktop browser, so each press ends in the log line that names the link.
 */
class VideoButtonsTest {

    @Test
    void videoButtonsOpenTheLink() throws Exception {
        File appData = SettingsAppTesting.appDataDirectory();
        File log = new File(appData, "torrevex.log");
        // The settings file turns the log on before the window shows, because the count below
        // reads that log.
        Files.writeString(new File(appData, "torrevex.ini").toPath(), "log=y\n");
        SettingsAppTesting.showSettings(true);
        SettingsAppTesting.onEdt(() -> {
            for (String label : new String[] { "😎觀看安裝說明影片", "😎觀看功能介紹影片" }) {
                SettingsAppTesting.find(SettingsApp.window.getDialog(), JButton.class,
                        b -> label.equals(b.getText())).doClick();
            }
            return null;
        });
        // Both buttons use the same link, so each press adds one line and exactly two must name
        // it.
        assertEquals(2, SettingsAppTesting.read(log).lines()
                .filter(l -> l.contains("[BrowserUtils] Cannot open https://youtu.be/VKmhuLZQMwI: ")).count());
        // The revisions page shows beside them.
        assertTrue(SettingsAppTesting.onEdt(() -> SettingsAppTesting.find(SettingsApp.window.getDialog(),
                JEditorPane.class, p -> p.getText().contains("v2.3.0")) != null));
    }
}
