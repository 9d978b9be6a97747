/*
 * Menu action that hands importing an Android word file to SettingsApp.
 */
package tw.torrevex.windows;

import tw.torrevex.ui.common.Action;

/**
 * 匯入 Android 詞庫檔
 */
final class ImportAndroidWordsAction extends Action {
    @Override
    public void perform() {
        SettingsApp.importAndroidWords();
    }
}
