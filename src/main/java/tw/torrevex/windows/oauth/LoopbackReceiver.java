/*
 * Runs a local HTTP server whose handlers and waiting threads share package-visible fields guarded
 * by one lock. Either URI getter starts the server lazily and fixes the bound port.
 * RedirectHandler sets completed under the lock and signals completedSignal, while waitForCode
 * waits on codeReceived until authCode or authError is set. Both wait methods block against a
 * deadline. The authorization URL must be set before the browser reaches /Go, and stop ends
 * serving.
 */
package tw.torrevex.windows.oauth;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 在 127.0.0.1 的動態埠上接收 OAuth 2.0 授權碼的本機 HTTP 伺服器。
 *
 * <p>{@code /Start} 回應一個立即轉往 {@code /Go} 的頁面；{@code /Go} 以 302 將瀏覽器導向授權網址，
 * 並標記瀏覽器已抵達；{@code /Callback} 接收授權後的重新導向。
 */
public final class LoopbackReceiver implements AuthCodeReceiver {

    static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    /**
     * This lock guards completed, authCode and authError; handlers in the same package lock it
     * directly.
     */
    final Lock lock = new ReentrantLock();
    final Condition codeReceived = lock.newCondition();
    final Condition completedSignal = lock.newCondition();

    /**
     * Once this is true, waitForCompletion returns true without waiting.
     */
    boolean completed;

    /**
     * 伺服器綁定的主機。
     */
    final String host;

    /* 埠；-1 表示尚未啟動，啟動時動態分配 */
    int port;

    /**
     * @see #setAuthorizationUrl(String)
     */
    volatile String authorizationUrl;

    /**
     * verification code, or {@code null} if none
     */
    String authCode;

    /**
     * error code, or {@code null} if none
     */
    String authError;

    /**
     * HTTP server used to receive authorization code, or {@code null} if it has been stopped.
     */
    private HttpServer server;

    /**
     * Creates a receiver for the authorization code.
     */
    public LoopbackReceiver() {
        // A port of -1 makes startServer ask the system for a free port.
        this("127.0.0.1", -1);
    }

    private LoopbackReceiver(String host, int port) {
        this.host = host;
        this.port = -1;
    }

    /**
     * Returns the redirect URI.
     */
    @Override
    public String getRedirectUri() throws IOException {
        startServer();
        return "http://" + host + ":" + port + "/Callback";
    }

    @Override
    public String getStartUri() throws IOException {
        startServer();
        return "http://" + host + ":" + port + "/Start";
    }

    private void startServer() throws IOException {
        // Lazy and idempotent: both URI getters call this, and only the first call creates the
        // server.
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(host,
                port == -1 ? 0 : port), 0);
        server.createContext("/Callback", new CallbackHandler(this));
        server.createContext("/Start",
                new StartPageHandler(this));
        server.createContext("/Go", new RedirectHandler(this));
        // With a null executor, handlers run on the server's own dispatcher thread, one request at
        // a time.
        server.setExecutor(null);
        server.start();
        // The real bound port is recorded so later URIs and the start page use it.
        port = server.getAddress().getPort();
    }

    @Override
    public void setAuthorizationUrl(String url) {
        authorizationUrl = url;
    }

    @Override
    public boolean waitForCompletion(long timeout, TimeUnit unit) {
        // The budget is kept in nanoseconds. awaitNanos returns the time left, so a spurious
        // wakeup keeps the same deadline; 7000 ms becomes 7,000,000,000 ns.
        long nanos = unit.toNanos(timeout);
        lock.lock();
        try {
            while (!completed) {
                if (nanos <= 0L) {
                    return false;
                }
                try {
                    nanos = completedSignal.awaitNanos(nanos);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // On interrupt this returns the current flag instead of throwing, and restores
                    // the interrupt status.
                    return completed;
                }
            }
            return true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public String waitForCode(long timeout, TimeUnit unit) throws IOException {
        long nanos = unit.toNanos(timeout);
        lock.lock();
        try {
            // Either a code or an error ends the wait. If both are set, the error is reported.
            while (authCode == null && authError == null) {
                if (nanos <= 0L) {
                    return null;
                }
                try {
                    nanos = codeReceived.awaitNanos(nanos);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted while waiting for the authorization code", e);
                }
            }
            if (authError != null) {
                throw new IOException("User authorization failed (" + authError + ")");
            }
            return authCode;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void stop() {
        // Repeated calls do nothing once server is null; stop(0) does not wait for exchanges in
        // progress.
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * Parses a query string, keeping the <em>first</em> occurrence of each parameter; later duplicates are discarded.
     */
    static Map<String, String> parseQuery(String query) {
        Map<String, String> parameters = new HashMap<String, String>();
        if (query == null || query.isEmpty()) {
            return parameters;
        }
        // Pairs are split on &. For example, code=a%2Fb&state=x&code=z gives code=a/b and state=x,
        // and the second code is dropped.
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            try {
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                // A pair without '=' maps its name to an empty string, so containsKey still sees
                // it later.
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                if (!parameters.containsKey(name)) {
                    parameters.put(name, value);
                }
            } catch (Exception ignore) {
                // malformed pair: skip it
            }
        }
        return parameters;
    }
}
