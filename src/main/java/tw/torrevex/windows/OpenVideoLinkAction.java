/*
 * Action whose perform() opens one fixed video link in the default browser through BrowserUtils.
 */
package tw.torrevex.windows;

import tw.torrevex.ui.common.Action;
import tw.torrevex.ui.common.BrowserUtils;

/**
 * 開啟 youtube 連結處理動作
 */
final class OpenVideoLinkAction extends Action {
    /**
     * 開啟連結
     */
    @Override
    public void perform() {
        BrowserUtils.openUrl("https://youtu.be/VKmhuLZQMwI");
    }
}
