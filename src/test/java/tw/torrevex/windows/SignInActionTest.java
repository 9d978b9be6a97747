/*
 * One test takes the account tab through a refused callback, a full sign-in, a refused activation
 * code and sign-out, in that order, since each step begins in the state the one before leaves
 * behind. The license stub picks a free port and refuses every license, so the signed-in account
 * always shows the expired state.
 */
package tw.torrevex.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * Google sign-in as a user runs it, through the sign-in stand-in (stubs/google_signin.py) and the
 * license stand-in (stubs/license_server.py), which refuses: a refusal at the callback ends in the
 * code's own warning; a sign-in ends in the account section with the expired text, the QR code and
 * the activation row; an activation code is refused; sign-out shows the signed-out section.
 */
class SignInActionTest {

    @Test
    void signInEndsInTheAccountSectionWithTheActivationRow() throws Exception {
        File appData = SettingsAppTesting.appDataDirectory();
        // With --port 0 the stub binds a free port; startStandIn reads that port from its ready
        // line, and openSignedOut writes it into SettingsApp's server fields.
        Container account = SettingsAppTesting.openSignedOut(
                SettingsAppTesting.startStandIn("udp", "license_server.py", "--port", "0"), "");

        // The callback query stands for the user refusing on the authorization page, which the
        // code reports in a JOptionPane.
        SettingsAppTesting.signIn(account, "error=access_denied");
        SettingsAppTesting.waitFor(() -> warning() != null);
        assertTrue(((String) warning().getMessage()).startsWith("無法登入原因：User authorization failed (access_denied)"));
        SettingsAppTesting.onEdt(() -> {
            ((Window) warning().getRootPane().getParent()).dispose();
            return null;
        });
        JButton signIn = SettingsAppTesting.buttons(account).get(0);
        SettingsAppTesting.waitFor(signIn::isEnabled);

        SettingsAppTesting.signIn(account, null);
        // The QR image appears only once sign-in and the license query finish, hence the longer 30
        // second limit.
        SettingsAppTesting.waitFor(() -> qrCode(account) != null, 30000);
        assertNotNull(SettingsAppTesting.onEdt(() -> SettingsAppTesting.find(account, JLabel.class,
                l -> String.valueOf(l.getText()).contains("user@test"))), "the account row");
        String machineId = SettingsManager.getInstance().getMachineId().toString();
        // The QR text is three lines: the display name, "win|" plus the e-mail address, and the
        // machine id.
        assertEquals("王小明\nwin|user@test\n" + machineId, new QRCodeReader().decode(new BinaryBitmap(
                new HybridBinarizer(new BufferedImageLuminanceSource(qrCode(account))))).getText());
        SettingsManager.getInstance().loadLicense();
        assertEquals(2, SettingsManager.getInstance().getLicenseType(), "the stand-in refused: expired");

        // Captured while signed in: the last button activates the typed code, and index 0 is the
        // one clicked below to sign out.
        List<JButton> buttons = SettingsAppTesting.buttons(account);
        SettingsAppTesting.onEdt(() -> {
            SettingsAppTesting.find(account, JTextField.class, f -> true).setText("CODE-1234");
            buttons.get(buttons.size() - 1).doClick();
            return null;
        });
        assertEquals("授權伺服器拒絕了此啟用碼。", SettingsAppTesting.answerDialog("啟用授權"));

        SettingsAppTesting.onEdt(() -> {
            buttons.get(0).doClick();
            return null;
        });
        // Signing out removes both the license and the stored credential.
        assertFalse(new File(appData, "license.dat").exists());
        assertFalse(new File(appData, "StoredCredential").exists());
        assertEquals(2, SettingsAppTesting.buttons(account).size(), "the sign-in and proxy-settings buttons");
    }

    private static BufferedImage qrCode(Container account) {
        // Takes the first label in depth-first order whose icon is an ImageIcon; the cast requires
        // that image to be a BufferedImage.
        JLabel image = SettingsAppTesting.find(account, JLabel.class, l -> l.getIcon() instanceof ImageIcon);
        return image == null ? null : (BufferedImage) ((ImageIcon) image.getIcon()).getImage();
    }

    private static JOptionPane warning() {
        for (Window window : Window.getWindows()) {
            // Only showing windows are searched, and only a pane with a String message counts,
            // which passes over panes whose message is a component.
            JOptionPane pane = window.isShowing()
                    ? SettingsAppTesting.find(window, JOptionPane.class, p -> p.getMessage() instanceof String) : null;
            if (pane != null) {
                return pane;
            }
        }
        return null;
    }
}
