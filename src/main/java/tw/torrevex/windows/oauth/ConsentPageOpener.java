/*
 * Sends the browser to the receiver's start page and takes a request for /Go as proof that the
 * page rendered; when that proof does not arrive, it launches again. A failed launch does not end
 * the loop. The wait still runs, so a page from an earlier launch that renders late still counts.
 * The last launch failure becomes the cause of the final exception.
 */
package tw.torrevex.windows.oauth;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import tw.torrevex.windows.FileLogger;

/**
 * 開啟瀏覽器前往接收員的啟動頁，並等候瀏覽器抵達 {@code /Go}；未抵達則重新啟動，
 * 至多 3 次，每次等候 7000 毫秒。全部失敗時拋出 {@link IOException}。
 *
 * <p>{@code maxAttempts} 與 {@code tryWaitMs} 目前未被使用，次數與等候時間固定如上。
 */
public final class ConsentPageOpener {

    public static void open(AuthCodeReceiver receiver,
                            BrowserLauncher launcher,
                            int maxAttempts,
                            long tryWaitMs) throws IOException {
        // Asking for the start URI starts the receiver's server if it is not running yet.
        String startUrl = receiver.getStartUri();
        IOException lastLaunchFailure = null;
        // This is the start time for the elapsed-time log. For example, success on attempt 2 logs
        // at least about 7000 ms.
        long started = System.currentTimeMillis();

        for (int attempt = 1; attempt <= 3; attempt++) {
            FileLogger.instance.info("ConsentPageOpener",
                    "Launch " + attempt + " of 3" + " -> "
                            + startUrl);
            try {
                launcher.launch(startUrl);
            } catch (IOException launchFailure) {
                // 記下最後一次啟動失敗，作為最終例外的原因。
                lastLaunchFailure = launchFailure;
                FileLogger.logTagged("ConsentPageOpener",
                        "Browser launch " + attempt + " failed: "
                                + launchFailure.getMessage());
            }

            // 在時限內沒有抵達 /Go，即視為此次啟動被丟棄。
            if (receiver.waitForCompletion(7000L,
                    TimeUnit.MILLISECONDS)) {
                FileLogger.instance.info("ConsentPageOpener",
                        "Browser rendered the start page on attempt "
                                + attempt + " after "
                                + (System.currentTimeMillis() - started)
                                + "ms");
                return;
            }

            FileLogger.logTagged("ConsentPageOpener",
                    "Launch " + attempt + " reached no rendered page within 7000"
                            + "ms; the browser discarded it while"
                            + " starting, re-launching");
        }

        // This is reached only after three waits without a /Go request. lastLaunchFailure is null
        // if every launch call returned normally.
        throw new IOException(
                "瀏覽器沒有開啟 Google 登入頁面。"
                        + "若瀏覽器視窗已開啟但停留在空白頁，請將它完全關閉後再試一次。"
                        + " (browser did not reach the sign-in page after "
                        + 3 + " attempts)", lastLaunchFailure);
    }
}
