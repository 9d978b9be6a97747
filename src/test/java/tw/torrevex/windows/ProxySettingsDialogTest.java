/*
 * Drives the SOCKS proxy dialog through its Swing controls and checks that pressing apply both
 * writes socks.json and sets the JVM's socksProxyHost and socksProxyPort system properties. The
 * properties are JVM-wide, so the finally block clears them and later tests in the same JVM see no
 * proxy.
 */
package tw.torrevex.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Account signed out: the proxy-settings button's SOCKS dialog saves socks.json and
 * applies the proxy.
 */
class ProxySettingsDialogTest {

    @Test
    void applySavesSocksJsonAndSetsTheProxyProperties() throws Exception {
        File socks = new File(SettingsAppTesting.appDataDirectory(), "socks.json");
        // Removes a socks.json left in the shared temporary app-data folder, so the file read
        // below can only come from this apply; the boolean result is ignored because the file may
        // not exist.
        socks.delete();
        // Posted with invokeLater so the test thread stays free to poll for the dialog while
        // perform runs on the Swing thread.
        SwingUtilities.invokeLater(() -> new SignInHelpAction().perform());
        SettingsAppTesting.waitFor(() -> SettingsAppTesting.showingWindow("SOCKS代理服務器設定") != null);
        Window dialog = SettingsAppTesting.showingWindow("SOCKS代理服務器設定");
        try {
            SettingsAppTesting.onEdt(() -> {
                SettingsAppTesting.find(dialog, JCheckBox.class,
                        c -> c.getText().equals("啟用SOCKS代理伺服器")).doClick();
                // Server address, port, user name, password.
                List<JTextField> fields = SettingsAppTesting.findAll(dialog, JTextField.class);
                fields.get(0).setText("127.0.0.1");
                fields.get(1).setText("1080");
                SettingsAppTesting.find(dialog, JButton.class, b -> b.getText().equals("套用")).doClick();
                return null;
            });
            // The dialog closing marks the end of apply; reading socks.json before that could find
            // no file and throw.
            SettingsAppTesting.waitFor(() -> !dialog.isShowing());
            String json = Files.readString(socks.toPath(), StandardCharsets.UTF_8);
            assertTrue(json.contains("127.0.0.1") && json.contains("1080"), json);
            // System properties hold strings, so the port is compared as "1080", not as a number.
            assertEquals("127.0.0.1", System.getProperty("socksProxyHost"));
            assertEquals("1080", System.getProperty("socksProxyPort"));
        } finally {
            // socksProxyVersion is cleared as well, so none of the three proxy properties outlives
            // the test.
            System.clearProperty("socksProxyHost");
            System.clearProperty("socksProxyPort");
            System.clearProperty("socksProxyVersion");
        }
    }
}
