package tw.torrevex.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.api.services.oauth2.model.Userinfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import tw.torrevex.ui.widgets.SettingsTab;
import tw.torrevex.ui.widgets.SettingsWindow;

/**
 * Issue 5, activation: the code goes to the licence server (the stand-in, which refuses) and the
 * refusal is shown.
 */
class LicenseActivationRowTest {

    @Test
    void refusedCodeIsShown() throws Exception {
        File appData = SettingsAppTesting.appDataDirectory();
        Process standIn = new ProcessBuilder("python3", new File("stubs/license_server.py").getAbsolutePath(),
                "--port", "0", "--state", new File(appData, "trials.json").getPath())
                .redirectError(new File(appData, "license_server.log")).start();
        try {
            String ready = new BufferedReader(new InputStreamReader(standIn.getInputStream(),
                    StandardCharsets.UTF_8)).readLine();
            assertNotNull(ready, "stand-in did not start");
            setField("serverAddress", "127.0.0.1");
            setField("serverPort", ready.replaceFirst("^ready udp=(\\d+) .*$", "$1"));

            UserInfo userInfo = new UserInfo();
            userInfo.torrevexVersion = "2.3.0";
            userInfo.userAccount = "drill@test";
            userInfo.machineId = SettingsManager.getInstance().getMachineId().toString();
            SettingsWindow window = SettingsAppTesting.onEdt(() -> SettingsWindow.create(null, new HashMap<>()));
            SettingsAppTesting.onEdt(() -> {
                SettingsTab tab = window.addTab(null, null, "account");
                tab.add(new LicenseActivationRow("", "activate", "abcd", SettingsManager.getInstance(),
                        new Userinfo().setEmail("drill@test"), userInfo, tab));
                SettingsAppTesting.find(window.getDialog(), JTextField.class, f -> true).setText("CODE-1234");
                SettingsAppTesting.find(window.getDialog(), JButton.class, b -> "activate".equals(b.getText())).doClick();
                return null;
            });

            SettingsAppTesting.waitFor(() -> SettingsAppTesting.showingWindow("啟用授權") != null);
            JDialog answer = (JDialog) SettingsAppTesting.showingWindow("啟用授權");
            JOptionPane pane = SettingsAppTesting.find(answer, JOptionPane.class, p -> true);
            assertEquals("授權伺服器拒絕了此啟用碼。", pane.getMessage());
            SettingsAppTesting.onEdt(() -> {
                answer.dispose();
                return null;
            });
        } finally {
            standIn.destroy();
        }
    }

    private static void setField(String name, String value) throws ReflectiveOperationException {
        Field field = SettingsApp.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
