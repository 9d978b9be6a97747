/*
 * Passes the browser from the local start page to the authorization URL and tells threads waiting
 * in the receiver that the browser arrived.
 */
package tw.torrevex.windows.oauth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * 處理 {@code GET /Go}：以 302 將瀏覽器導向授權網址，並標記瀏覽器已抵達。
 */
final class RedirectHandler implements HttpHandler {

    private LoopbackReceiver owner;

    RedirectHandler(LoopbackReceiver owner) {
        this.owner = owner;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Contexts match by path prefix, so paths such as /Go/x reach this handler and get a 404.
        if (!"/Go".equals(exchange.getRequestURI().getPath())) {
            exchange.sendResponseHeaders(404, -1L);
            exchange.close();
            return;
        }

        // The URL is read once so that the Location header and the completion flag use the same
        // value even if it changes concurrently.
        String target = owner.authorizationUrl;
        try {
            if (target == null) {
                // 尚未設定授權網址：回應 503，且不標記完成。
                exchange.sendResponseHeaders(503, -1L);
            } else {
                exchange.getResponseHeaders().set("Location", target);
                exchange.getResponseHeaders().set("Cache-Control", "no-store");
                exchange.sendResponseHeaders(302, -1L);
            }
        } finally {
            // The exchange is closed before completion is signalled. The signal still fires if
            // sending the headers threw, as long as a URL was set.
            exchange.close();
            if (target != null) {
                owner.lock.lock();
                try {
                    owner.completed = true;
                    owner.completedSignal.signalAll();
                } finally {
                    owner.lock.unlock();
                }
            }
        }
    }
}
