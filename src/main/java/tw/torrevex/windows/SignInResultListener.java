package tw.torrevex.windows;

import tw.torrevex.ui.widgets.ActionButton;
import tw.torrevex.ui.widgets.Dialogs;
import tw.torrevex.ui.widgets.SettingsTab;

/**
 * After the sign-in: loadAccountSection reports its own failures and fills the tab;
 * anything it let through is shown here and the button is given back.
 */
final class SignInResultListener implements ActionButton.ResultListener {
    private final SettingsTab tab;

    SignInResultListener(SettingsTab tab) {
        this.tab = tab;
    }

    @Override
    public void actionFinished(ActionButton button, Throwable error) {
        // On success the tab is already filled and the button is left as it is.
        if (error == null) {
            return;
        }
        SettingsApp.logMessage("Sign-in failed: " + error);
        Dialogs.showWarning(SettingsApp.getWindow(), AppUtils.scrambleString(""), "無法登入原因：" + error);
        // Given back so that the user can try to sign in again.
        button.setButtonEnabled(true);
        tab.refresh();
    }
}
