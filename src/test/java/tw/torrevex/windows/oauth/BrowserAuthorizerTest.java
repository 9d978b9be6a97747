/*
 * Walks the loopback sign-in with a java.net HttpClient as the browser, redirects off so each
 * step's own status and Location header can be checked. The success test runs
 * BrowserAuthorizer.authorize on another thread and polls until the receiver has an authorization
 * URL. It then requests /Start, /Go and /Callback in turn and expects the credential built from
 * the local token server's JSON. The failure test makes no authorize call: /Go answers 503, and an
 * error parameter at /Callback makes waitForCode throw.
 */
package tw.torrevex.windows.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.store.MemoryDataStoreFactory;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The loopback sign-in: /Start leads to /Go, /Go redirects to the authorization URL, and /Callback
 * brings the code that ends BrowserAuthorizer's wait. Google is not reached: the token endpoint is a
 * local server.
 */
class BrowserAuthorizerTest {

    /**
     * Redirects are not followed, so the 302 from /Go comes back as is instead of being sent on to
     * the Google URL.
     */
    private final HttpClient browser = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

    private HttpResponse<String> get(String url) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Waits until the receiver's server is up and returns its /Start address. */
    private String startUri(LoopbackReceiver receiver) throws Exception {
        // Polls every 25 ms, up to 200 times or about 5 seconds, until authorize has set the
        // authorization URL. It returns the start URI even if the wait ran out.
        for (int i = 0; i < 200 && receiver.authorizationUrl == null; i++) {
            Thread.sleep(25);
        }
        return receiver.getStartUri();
    }

    @Test
    void startGoAndCallbackCompleteTheSignIn() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the token
        // URL.
        HttpServer tokenServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request to /token gets the same fixed token response, whatever code it carries.
        tokenServer.createContext("/token", exchange -> {
            byte[] body = "{\"access_token\":\"access-1\",\"token_type\":\"Bearer\",\"expires_in\":3600,\"refresh_token\":\"refresh-1\"}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        tokenServer.start();
        try {
            GoogleClientSecrets.Details details = new GoogleClientSecrets.Details()
                    .setClientId("client-id").setClientSecret("client-secret");
            // The flow's token endpoint points at the local server and an in-memory store keeps
            // the credential, so the code exchange stays on this host and nothing is written to
            // disk.
            GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(new NetHttpTransport(),
                    GsonFactory.getDefaultInstance(), new GoogleClientSecrets().setInstalled(details), List.of("email"))
                    .setTokenServerUrl(new GenericUrl("http://127.0.0.1:" + tokenServer.getAddress().getPort() + "/token"))
                    .setDataStoreFactory(new MemoryDataStoreFactory()).build();
            LoopbackReceiver receiver = new LoopbackReceiver();
            // authorize blocks until the callback brings a code, so it runs on the common pool
            // while this thread plays the browser. The IOException is wrapped because a supplier
            // cannot throw checked exceptions.
            CompletableFuture<Credential> signIn = CompletableFuture.supplyAsync(() -> {
                try {
                    return new BrowserAuthorizer(flow, receiver).authorize("user");
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            });

            String start = startUri(receiver);
            HttpResponse<String> page = get(start);
            assertEquals(200, page.statusCode());
            // The /Start page must link to /Go on the same host and port.
            String go = start.replace("/Start", "/Go");
            assertTrue(page.body().contains(go));
            HttpResponse<String> redirect = get(go);
            assertEquals(302, redirect.statusCode());
            String location = redirect.headers().firstValue("Location").orElse("");
            // The redirect must lead to the Google authorization URL carrying the loopback
            // redirect_uri, though it is never followed.
            assertTrue(location.startsWith("https://accounts.google.com/"), location);
            assertTrue(location.contains("redirect_uri="), location);

            // A code at /Callback ends the wait. authorize then exchanges it at the local /token,
            // so the credential holds access-1 and refresh-1.
            assertEquals(200, get(start.replace("/Start", "/Callback") + "?code=the-code").statusCode());
            Credential credential = signIn.get(30, TimeUnit.SECONDS);
            assertEquals("access-1", credential.getAccessToken());
            assertEquals("refresh-1", credential.getRefreshToken());
        } finally {
            tokenServer.stop(0);
        }
    }

    @Test
    void anErrorAtTheCallbackFailsTheWait() throws Exception {
        LoopbackReceiver receiver = new LoopbackReceiver();
        // Asking only for the redirect URI is enough for the server to answer, yet nothing has set
        // an authorization URL.
        String callback = receiver.getRedirectUri();
        try {
            assertEquals(503, get(callback.replace("/Callback", "/Go")).statusCode(), "no authorization URL yet");
            get(callback + "?error=access_denied");
            // The error reaches the waiting side as an IOException whose message names the error
            // value.
            IOException failure = assertThrows(IOException.class, () -> receiver.waitForCode(5, TimeUnit.SECONDS));
            assertTrue(failure.getMessage().contains("access_denied"));
        } finally {
            // Stops the receiver's server whether or not the checks pass.
            receiver.stop();
        }
    }
}
