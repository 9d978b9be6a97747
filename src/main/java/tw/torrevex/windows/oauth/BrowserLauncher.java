package tw.torrevex.windows.oauth;

import java.io.IOException;

/**
 * 在作業系統預設瀏覽器中開啟一個 URL。無法啟動瀏覽器時拋出例外。
 */
public interface BrowserLauncher {

    /**
     * 在預設瀏覽器中開啟 {@code url}。
     *
     * @throws IOException 當瀏覽器無法啟動時
     */
    void launch(String url) throws IOException;
}
