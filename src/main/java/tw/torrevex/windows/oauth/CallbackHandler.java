/*
 * Serves the browser's redirect after Google sign-in on a local HTTP server. It answers with a
 * short HTML page and stores the authorization code or error on its LoopbackReceiver. Then, under
 * the receiver's lock, it signals the thread waiting on codeReceived.
 */
package tw.torrevex.windows.oauth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * 處理 {@code GET /Callback}：授權後的重新導向帶來 {@code code} 或 {@code error}，
 * 記下後回應瀏覽器，並喚醒等候授權碼的 {@link LoopbackReceiver#waitForCode}。
 */
final class CallbackHandler implements HttpHandler {

    private LoopbackReceiver owner;

    CallbackHandler(LoopbackReceiver owner) {
        this.owner = owner;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"/Callback".equals(exchange.getRequestURI().getPath())) {
            // Any other path gets 404; the length -1 tells HttpExchange that no body follows.
            exchange.sendResponseHeaders(404, -1L);
            exchange.close();
            return;
        }
        Map<String, String> parameters = LoopbackReceiver.parseQuery(exchange.getRequestURI().getRawQuery());
        String code = parameters.get("code");
        String error = parameters.get("error");
        // With neither parameter present, a fixed error is set, so the waiting thread still wakes
        // with a failure rather than two nulls.
        if (code == null && error == null) {
            error = "no code";
        }
        byte[] body = ("<!doctype html>\n<html lang=\"zh-Hant\"><head><meta charset=\"UTF-8\">"
                + "<title>Google 登入</title></head><body><p>"
                + (code != null ? "已收到 Google 登入結果，請回到設定視窗。"
                        : "Google 登入沒有完成，請回到設定視窗再試一次。")
                + "</p></body></html>\n").getBytes(LoopbackReceiver.UTF8_CHARSET);
        try {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            // The exact byte length is sent, so the response is not chunked.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.flush();
        } finally {
            // This runs in finally, so even if writing the page fails, the result is stored and
            // the waiter is woken.
            exchange.close();
            owner.lock.lock();
            try {
                owner.authCode = code;
                // A code always wins: when one arrived, any error parameter is dropped.
                owner.authError = code != null ? null : error;
                // signalAll wakes every thread waiting on codeReceived. Fields and signal are
                // written under the same lock the waiter uses.
                owner.codeReceived.signalAll();
            } finally {
                owner.lock.unlock();
            }
        }
    }
}
