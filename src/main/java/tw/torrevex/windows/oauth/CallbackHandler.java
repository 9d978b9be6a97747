package tw.torrevex.windows.oauth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * 處理 {@code GET /Callback}：收下授權碼 {@code code} 或錯誤 {@code error}，喚醒等候的
 * {@link LoopbackReceiver#waitForCode}，並回應一個可關閉的頁面。
 */
final class CallbackHandler implements HttpHandler {

    private LoopbackReceiver owner;

    CallbackHandler(LoopbackReceiver owner) {
        this.owner = owner;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"/Callback".equals(exchange.getRequestURI().getPath())) {
            exchange.sendResponseHeaders(404, -1L);
            exchange.close();
            return;
        }

        Map<String, String> parameters = LoopbackReceiver.parseQuery(exchange.getRequestURI().getRawQuery());
        String code = parameters.get("code");
        String error = parameters.get("error");
        owner.lock.lock();
        try {
            // Only the first answer counts; a reload of the page changes nothing.
            if (owner.authCode == null && owner.authError == null) {
                if (error != null) {
                    owner.authError = error;
                } else if (code != null) {
                    owner.authCode = code;
                }
            }
            owner.codeReceived.signalAll();
        } finally {
            owner.lock.unlock();
        }

        String message = error == null && code != null
                ? "已收到 Google 授權，請關閉此頁面並回到超注音設定。"
                : "Google 授權未完成（" + (error != null ? error : "no code") + "），請關閉此頁面。";
        byte[] body = ("<!doctype html>\n"
                + "<html lang=\"zh-Hant\">\n"
                + "<head>\n"
                + "<meta charset=\"UTF-8\">\n"
                + "<title>超注音</title>\n"
                + "<style>body{font-family:sans-serif;text-align:center;padding:50px;}</style>\n"
                + "</head>\n"
                + "<body>\n"
                + "<p>" + message.replace("&", "&amp;").replace("<", "&lt;") + "</p>\n"
                + "</body>\n"
                + "</html>\n").getBytes(LoopbackReceiver.UTF8_CHARSET);
        try {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.flush();
        } finally {
            exchange.close();
        }
    }
}
