/*
 * Menu action that hands importing words from text to SettingsApp.
 */
package tw.torrevex.windows;

import tw.torrevex.ui.common.Action;

/**
 * 匯入文字檔詞彙
 */
final class ImportTextWordsAction extends Action {
    @Override
    public void perform() {
        SettingsApp.importTextWords();
    }
}
