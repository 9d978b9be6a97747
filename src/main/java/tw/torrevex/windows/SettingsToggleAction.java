/*
 * Action that calls SettingsApp.toggleSettings() whenever performed.
 */
package tw.torrevex.windows;

import tw.torrevex.ui.common.Action;

final class SettingsToggleAction extends Action {
    @Override
    public void perform() {
        SettingsApp.toggleSettings();
    }
}
