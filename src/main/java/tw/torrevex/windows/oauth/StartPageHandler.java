/*
 * Serves a small UTF-8 HTML page that sends the browser on to /Go in three ways: a zero-second
 * meta refresh, a script calling location.replace, and a link to click. The /Go address is built
 * from the receiver's host and bound port, so it depends on the server having started.
 */
package tw.torrevex.windows.oauth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 處理 {@code GET /Start}：回應一個立即轉往 {@code /Go} 的頁面。
 */
final class StartPageHandler implements HttpHandler {

    private LoopbackReceiver owner;

    StartPageHandler(LoopbackReceiver owner) {
        this.owner = owner;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // This uses the same prefix-match guard as /Go: only the exact path /Start gets the page.
        if (!"/Start".equals(exchange.getRequestURI().getPath())) {
            exchange.sendResponseHeaders(404, -1L);
            exchange.close();
            return;
        }

        String goUrl = "http://" + owner.host + ":" + owner.port + "/Go";
        // location.replace keeps the start page out of the browser history, so going back does not
        // land on it and trigger another redirect.
        byte[] body = (
                "<!doctype html>\n"
                + "<html lang=\"zh-Hant\">\n"
                + "<head>\n"
                + "<meta charset=\"UTF-8\">\n"
                + "<title>超注音</title>\n"
                + "<meta http-equiv=\"refresh\" content=\"0;url=" + goUrl + "\">\n"
                + "<style>body{font-family:sans-serif;text-align:center;padding:50px;}</style>\n"
                + "</head>\n"
                + "<body>\n"
                + "<p>正在前往 Google 登入頁面...</p>\n"
                + "<p><a href=\"" + goUrl + "\">若沒有自動跳轉，請點此繼續</a></p>\n" + "<script>location.replace(\""
                + goUrl + "\");</script>\n" + "</body>\n" + "</html>\n").getBytes(LoopbackReceiver.UTF8_CHARSET);
        try {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            // The length is the byte count of the UTF-8 body, not the string length. Each Chinese
            // character here takes three bytes.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.flush();
        } finally {
            // Closing in finally ends the exchange even if writing the body fails.
            exchange.close();
        }
    }
}
