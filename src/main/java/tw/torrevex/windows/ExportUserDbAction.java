/*
 * Menu action that hands exporting the user database to SettingsApp.
 */
package tw.torrevex.windows;

import tw.torrevex.ui.common.Action;

/**
 * 匯出用戶詞庫檔
 */
final class ExportUserDbAction extends Action {
    @Override
    public void perform() {
        SettingsApp.exportUserDatabase();
    }
}
