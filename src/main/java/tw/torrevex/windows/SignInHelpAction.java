/*
 * Opens the proxy settings dialog over the settings window, filled with the saved SOCKS settings.
 */
package tw.torrevex.windows;

import tw.torrevex.ui.common.Action;

/**
 * 開啟 SOCKS 代理伺服器設定
 */
final class SignInHelpAction extends Action {
    @Override
    public void perform() {
        new ProxySettingsDialog(SettingsApp.getWindow(),
                SettingsManager.getInstance().loadSocksSettings()).show();
    }
}
