package tw.torrevex.windows.oauth;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * 接收 OAuth 2.0 授權碼的接收員，由 {@link BrowserAuthorizer} 使用。
 */
public interface AuthCodeReceiver {

    /**
     * @return 授權請求所用的重新導向 URI
     */
    String getRedirectUri() throws IOException;

    /**
     * @return 開啟瀏覽器時要指向的啟動頁 URI；<em>不是</em> OAuth 重新導向 URI。
     */
    String getStartUri() throws IOException;

    /**
     * 記住授權網址，供瀏覽器前往時導向。
     */
    void setAuthorizationUrl(String authorizationUrl);

    /**
     * 等候瀏覽器抵達轉往授權網址的端點。
     *
     * @return 若在 {@code timeout} 內抵達則 {@code true}，否則 {@code false}
     */
    boolean waitForCompletion(long timeout, TimeUnit unit);

    /**
     * 在重新導向帶來授權碼或錯誤時回傳。
     *
     * @param timeout 等候重新導向的時間量
     * @param unit    等候的度量單位
     * @return 授權碼，或逾時後 {@code null}
     * @throws IOException 若使用者授權失敗或等候被中斷
     */
    String waitForCode(long timeout, TimeUnit unit) throws IOException;

    /**
     * 停止接收重新導向。
     */
    void stop();
}
