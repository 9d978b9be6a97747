package tw.torrevex.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.HashMap;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

import tw.torrevex.ui.widgets.SettingsTab;
import tw.torrevex.ui.widgets.SettingsWindow;

/**
 * Sign out: license and stored credential removed, signed-out section shown.
 */
class SignOutActionTest {

    @Test
    void signOutRemovesLicenseAndCredentialAndShowsSignIn() throws Exception {
        File appData = SettingsAppTesting.appDataDirectory();
        File license = new File(appData, "license.dat");
        File credential = new File(appData, "StoredCredential");
        assertTrue(license.createNewFile() || license.exists());
        assertTrue(credential.createNewFile() || credential.exists());
        SettingsWindow window = SettingsAppTesting.onEdt(() -> SettingsWindow.create(null, new HashMap<>()));
        SettingsTab tab = SettingsAppTesting.onEdt(() -> window.addTab(null, null, "account"));

        SettingsAppTesting.onEdt(() -> {
            new SignOutAction(tab).perform();
            return null;
        });

        assertFalse(license.exists());
        assertFalse(credential.exists());
        // The sign-in button and the proxy-settings button (scroll bar arrows are subclasses).
        assertEquals(2, SettingsAppTesting.findAll(window.getDialog(), JButton.class).stream()
                .filter(b -> b.getClass() == JButton.class)
                .filter(b -> !"確定".equals(b.getText()) && !"取消".equals(b.getText())).count());
    }
}
