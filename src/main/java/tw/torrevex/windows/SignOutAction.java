package tw.torrevex.windows;

import tw.torrevex.ui.common.Action;
import tw.torrevex.ui.widgets.SettingsTab;

/**
 * 登出: removes the license file and the stored Google credential, then shows the
 * signed-out section.
 */
final class SignOutAction extends Action {
    private final SettingsTab tab;

    SignOutAction(SettingsTab tab) {
        this.tab = tab;
    }

    @Override
    public void perform() {
        SettingsManager.getInstance().deleteLicenseFiles();
        GoogleServices.clearStoredCredentials();
        // Cleared first so that no row of the signed-in section stays behind; refresh then lays
        // out the new rows.
        tab.clear();
        SettingsApp.showLoggedOutSection(tab);
        tab.refresh();
    }
}
