/*
 * Menu action that hands importing a user database file to SettingsApp.
 */
package tw.torrevex.windows;

import tw.torrevex.ui.common.Action;

/**
 * 匯入用戶詞庫檔
 */
final class ImportUserDbAction extends Action {
    @Override
    public void perform() {
        SettingsApp.importUserDatabase();
    }
}
