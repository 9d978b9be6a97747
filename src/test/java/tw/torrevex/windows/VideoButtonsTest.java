package tw.torrevex.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JEditorPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import tw.torrevex.ui.common.BrowserUtils;

/**
 * Issue 5, help: the two video buttons of the help tab open the video link; the revisions page shows.
 */
class VideoButtonsTest {

    @AfterEach
    void restoreBrowser() {
        BrowserUtils.setBrowser(null);
    }

    @Test
    void videoButtonsOpenTheLink() throws Exception {
        SettingsAppTesting.appDataDirectory();
        List<URI> opened = new CopyOnWriteArrayList<>();
        BrowserUtils.setBrowser(opened::add);
        SettingsAppTesting.showSettings(true);
        SettingsAppTesting.onEdt(() -> {
            for (String label : new String[] { "😎觀看安裝說明影片", "😎觀看功能介紹影片" }) {
                SettingsAppTesting.find(SettingsApp.window.getDialog(), JButton.class,
                        b -> label.equals(b.getText())).doClick();
            }
            return null;
        });
        URI link = URI.create("https://youtu.be/VKmhuLZQMwI");
        assertEquals(List.of(link, link), opened);
        // The revisions page shows beside them.
        assertTrue(SettingsAppTesting.onEdt(() -> SettingsAppTesting.find(SettingsApp.window.getDialog(),
                JEditorPane.class, p -> p.getText().contains("v2.3.0")) != null));
    }
}
