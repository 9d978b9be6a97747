package tw.torrevex.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.json.gson.GsonFactory;

import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Issue 6, Google sign-in: the signed-out section's button runs loadAccountSection off the Swing
 * thread with the button disabled; the loopback receiver's /Start, /Go and /Callback are driven as
 * the browser would. The callback brings the user's refusal, so nothing is sent to Google (the code's
 * way on to the token request is BrowserAuthorizerTest's): the code's own failure warning is shown
 * and the button comes back.
 */
class SignInActionTest {

    private final HttpClient browser = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

    private HttpResponse<String> get(String url) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void signInButtonRunsTheLoopbackSignIn() throws Exception {
        File appData = SettingsAppTesting.appDataDirectory();
        File log = new File(appData, "torrevex.log");
        Files.writeString(new File(appData, "torrevex.ini").toPath(), "log=y\n");
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream originalOut = System.out;
        System.setOut(new PrintStream(console, true, StandardCharsets.UTF_8));
        try {
            SettingsApp.window = null;
            SettingsAppTesting.showSettings(false);
            SettingsAppTesting.waitFor(() -> SettingsApp.window != null && SettingsApp.window.getDialog().isShowing());
            // No licence: the account tab holds the signed-out section; its first button signs in.
            JButton signIn = SettingsAppTesting.onEdt(() -> SettingsAppTesting.find((Container)
                    SettingsAppTesting.find(SettingsApp.window.getDialog(), JTabbedPane.class, t -> true).getComponentAt(1),
                    JButton.class, b -> b.getClass() == JButton.class));
            assertFalse(SettingsAppTesting.onEdt(() -> {
                signIn.doClick();
                return signIn.isEnabled();
            }), "disabled while signing in");

            // BrowserAuthorizer prints the authorization URL, whose redirect_uri names the receiver.
            SettingsAppTesting.waitFor(() -> console.toString(StandardCharsets.UTF_8).contains("redirect_uri="));
            String authorizationUrl = console.toString(StandardCharsets.UTF_8).lines()
                    .filter(l -> l.contains("redirect_uri=")).findFirst().orElseThrow().trim();
            String callback = authorizationUrl.replaceFirst(".*[?&]redirect_uri=([^&]*).*", "$1");
            assertTrue(callback.matches("http://127\\.0\\.0\\.1:\\d+/Callback"), callback);
            String start = callback.replace("/Callback", "/Start");

            List<String> signingThreads = Thread.getAllStackTraces().entrySet().stream()
                    .filter(e -> Arrays.stream(e.getValue()).anyMatch(f -> f.getMethodName().equals("loadAccountSection")))
                    .map(e -> e.getKey().getName()).collect(Collectors.toList());
            assertEquals(List.of("ActionButton"), signingThreads, "loadAccountSection runs off the Swing thread");
            SettingsAppTesting.waitFor(() -> SettingsAppTesting.read(log).contains("Launch 1 of 3 -> " + start));

            HttpResponse<String> page = get(start);
            assertEquals(200, page.statusCode());
            String go = start.replace("/Start", "/Go");
            assertTrue(page.body().contains(go));
            HttpResponse<String> redirect = get(go);
            assertEquals(302, redirect.statusCode());
            String location = redirect.headers().firstValue("Location").orElse("");
            assertEquals(authorizationUrl, location);
            String clientId = GoogleClientSecrets.load(GsonFactory.getDefaultInstance(), new InputStreamReader(
                    SettingsApp.class.getResourceAsStream("/client_secrets.json"), StandardCharsets.UTF_8))
                    .getDetails().getClientId();
            assertTrue(location.startsWith("https://accounts.google.com/o/oauth2/auth?"), location);
            assertTrue(location.contains("client_id=" + clientId), location);
            assertEquals(200, get(callback + "?error=access_denied").statusCode());

            SettingsAppTesting.waitFor(() -> failureWarning() != null);
            JOptionPane warning = failureWarning();
            assertTrue(((String) warning.getMessage()).startsWith("無法登入原因：User authorization failed (access_denied)"),
                    (String) warning.getMessage());
            SettingsAppTesting.onEdt(() -> {
                SwingUtilities.getWindowAncestor(warning).dispose();
                return null;
            });
            SettingsAppTesting.waitFor(signIn::isEnabled);
        } finally {
            System.setOut(originalOut);
        }
    }

    private static JOptionPane failureWarning() {
        for (Window window : Window.getWindows()) {
            JOptionPane pane = window.isShowing()
                    ? SettingsAppTesting.find(window, JOptionPane.class, p -> p.getMessage() instanceof String) : null;
            if (pane != null) {
                return pane;
            }
        }
        return null;
    }
}
