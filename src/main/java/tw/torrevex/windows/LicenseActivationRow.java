/*
 * Builds the row where an activation code is typed: a label, a code field sized to a scaled width,
 * an activate button and the short machine ID. Pressing the button registers the code on a
 * background thread, then goes back to the Swing thread to enable the button again and report the
 * answer. When activation succeeds, the account tab is rebuilt.
 */
package tw.torrevex.windows;

import com.google.api.services.oauth2.model.Userinfo;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import tw.torrevex.ui.common.Action;
import tw.torrevex.ui.widgets.ActionButton;
import tw.torrevex.ui.widgets.Dialogs;
import tw.torrevex.ui.widgets.Row;
import tw.torrevex.ui.widgets.SettingsTab;
import tw.torrevex.ui.widgets.TextLabel;
import tw.torrevex.ui.widgets.Widget;

/**
 * 輸入啟用碼: a text field and a button that sends the code to the license server.
 */
final class LicenseActivationRow extends Row {
    private final CodeField codeField = new CodeField();
    private final ActionButton activateButton;
    private final SettingsManager settings;
    private final Userinfo account;
    private final UserInfo userInfo;
    private final SettingsTab tab;

    LicenseActivationRow(String label, String buttonLabel, String machineIdShort,
            SettingsManager settings, Userinfo account, UserInfo userInfo, SettingsTab tab) {
        this.settings = settings;
        this.account = account;
        this.userInfo = userInfo;
        this.tab = tab;
        activateButton = new ActionButton(buttonLabel, new Action() {
            @Override
            public void perform() {
                activate();
            }
        });
        add(new TextLabel(label).setWrapping(false));
        add(codeField.setWidth(SettingsApp.scaleSize(120)));
        add(activateButton);
        add(new TextLabel(machineIdShort).setWrapping(false));
    }

    /**
     * Blank or whitespace-only input does nothing. Otherwise the button stays disabled until
     * showAnswer runs, so a second press cannot start another registration in the meantime.
     */
    private void activate() {
        final String code = codeField.getText().trim();
        if (code.isEmpty()) {
            return;
        }
        activateButton.setButtonEnabled(false);
        // registerLicense runs off the Swing thread so the window keeps responding. Its answer
        // comes back through invokeLater because showAnswer touches Swing components.
        new Thread(() -> {
            boolean notRefused = SettingsApp.registerLicense(settings, userInfo, code);
            SwingUtilities.invokeLater(() -> showAnswer(notRefused));
        }).start();
    }

    private void showAnswer(boolean notRefused) {
        activateButton.setButtonEnabled(true);
        // A refused code gets a warning. An accepted code counts as active only if the stored
        // license type is then 3. Any other type is reported as the server not answering.
        if (!notRefused) {
            Dialogs.showWarning(SettingsApp.getWindow(), "啟用授權", "授權伺服器拒絕了此啟用碼。");
        } else if (settings.getLicenseType() == 3) {
            Dialogs.showInfo(SettingsApp.getWindow(), "啟用授權", "授權已啟用。");
            // The tab is emptied first and refreshed last, so the account info and the
            // contact-import section replace the activation row instead of appearing beside it.
            tab.clear();
            SettingsApp.addAccountInfo(tab, account.getEmail());
            SettingsApp.addContactImportSection(tab);
            tab.refresh();
        } else {
            Dialogs.showWarning(SettingsApp.getWindow(), "啟用授權", "授權伺服器沒有回應，請稍後再試。");
        }
    }

    /**
     * 啟用碼輸入欄
     */
    private static final class CodeField extends Widget<CodeField> {
        private final JTextField field = new JTextField(16);

        CodeField() {
            addPart(field);
            setSizedPart(field);
        }

        String getText() {
            return field.getText();
        }
    }
}
