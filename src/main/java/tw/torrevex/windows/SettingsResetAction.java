/*
 * Action that calls SettingsApp.resetSettings() whenever performed.
 */
package tw.torrevex.windows;

import tw.torrevex.ui.common.Action;

final class SettingsResetAction extends Action {
    @Override
    public void perform() {
        SettingsApp.resetSettings();
    }
}
