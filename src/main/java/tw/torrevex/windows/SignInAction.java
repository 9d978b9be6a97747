package tw.torrevex.windows;

import tw.torrevex.ui.common.Action;
import tw.torrevex.ui.widgets.SettingsTab;

/**
 * 登入 Google 帳號; the sign-in button runs it off the Swing thread.
 */
final class SignInAction extends Action {
    private final SettingsTab tab;

    SignInAction(SettingsTab tab) {
        this.tab = tab;
    }

    @Override
    public void perform() {
        // Fills the tab itself; failures it lets through reach SignInResultListener.
        SettingsApp.loadAccountSection(tab);
    }
}
