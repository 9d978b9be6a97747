/*
 * Gets a credential for a user. A stored credential is reused while it is still usable; otherwise
 * the browser consent flow runs and the returned code is exchanged for tokens, which the flow
 * stores. Control passes from the receiver's redirect URI to the authorization URL, then to the
 * consent-page opener, then to the wait for the code, and finally to the token request. The same
 * redirect URI must appear in both the authorization URL and the token request.
 */
package tw.torrevex.windows.oauth;

import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * 以瀏覽器與本機接收員完成 OAuth 授權碼流程；已有可用的憑證時直接回傳。
 * 無論成功與否，結束時都會停止接收員。
 */
public final class BrowserAuthorizer {

    private final AuthorizationCodeFlow flow;

    private final AuthCodeReceiver receiver;
    private final BrowserLauncher launcher;

    public BrowserAuthorizer(GoogleAuthorizationCodeFlow flow,
                             LoopbackReceiver receiver) {
        // Public callers always get the desktop launcher.
        this(flow, receiver, new DesktopBrowserLauncher());
    }

    private BrowserAuthorizer(AuthorizationCodeFlow flow,
                              AuthCodeReceiver receiver,
                              DesktopBrowserLauncher launcher) {
        this.flow = Preconditions.checkNotNull(flow);
        this.receiver = Preconditions.checkNotNull(receiver);
        this.launcher = Preconditions.checkNotNull(launcher);
    }

    public Credential authorize(String userId) throws IOException {
        try {
            Credential credential = flow.loadCredential(userId);
            // A stored credential is reused if it has a refresh token or more than 60 seconds of
            // life left. For example, 45 seconds left and no refresh token starts a new sign-in.
            if (credential != null
                    && (credential.getRefreshToken() != null
                        || credential.getExpiresInSeconds() > 60L)) {
                return credential;
            }

            // The first call starts the loopback server, so the port in the URI is the one
            // actually bound.
            String redirectUri = receiver.getRedirectUri();
            String authorizeUrl = flow.newAuthorizationUrl().setRedirectUri(redirectUri).build();
            System.out.println(
                    "Please open the following address in your browser:");
            System.out.println("  " + authorizeUrl);

            // This must happen before the browser opens, because /Go answers 503 until the URL is
            // set.
            receiver.setAuthorizationUrl(authorizeUrl);
            ConsentPageOpener.open(receiver, launcher, 3, 7_000L);

            String code = receiver.waitForCode(10L, TimeUnit.MINUTES);
            if (code == null) {
                throw new IOException("等候 Google 登入逾時（10 分鐘）。"
                        + " (timed out waiting for the Google sign-in"
                        + " to complete)");
            }

            // The token exchange repeats the redirect URI that was put into the authorization URL.
            TokenResponse response = flow.newTokenRequest(code)
                    .setRedirectUri(redirectUri).execute();
            return flow.createAndStoreCredential(response, userId);
        } finally {
            // This runs on every path, including the early return of a reused credential and any
            // exception, so the local server is always shut down.
            receiver.stop();
        }
    }
}
