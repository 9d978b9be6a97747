/*
 * Signs the user in to Google through a browser-based OAuth flow, then reads either the account's
 * userinfo or the display names of all contacts. Both public entry points first replace the shared
 * static transport and credential store. They then call authorize(), which needs those two fields
 * set, and build API clients from the returned credential. Credentials persist in a file store
 * under the app data directory, and clearStoredCredentials removes that file to force a fresh
 * sign-in. When the system property torrevex.googleRoot is set, the authorization, token, userinfo
 * and People requests all go to that root instead of Google's hosts.
 */
package tw.torrevex.windows;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.oauth2.Oauth2;
import com.google.api.services.oauth2.model.Userinfo;
import com.google.api.services.people.v1.PeopleService;
import com.google.api.services.people.v1.model.ListConnectionsResponse;
import com.google.api.services.people.v1.model.Name;
import com.google.api.services.people.v1.model.Person;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tw.torrevex.windows.oauth.BrowserAuthorizer;
import tw.torrevex.windows.oauth.FileStoreFactory;
import tw.torrevex.windows.oauth.LoopbackReceiver;

/**
 * 連接 Google API 取得使用者與聯絡人資訊。
 */
public final class GoogleServices {
    /**
     * jsonFactory 物件
     */
    private final static JsonFactory jsonFactory =
            GsonFactory.getDefaultInstance();
    /**
     * googleapis HTTP 傳輸
     */
    private static NetHttpTransport httpTransport;
    /**
     * 物件存放與讀取點
     */
    private static FileStoreFactory dataStoreFactory;
    /**
     * userInfoService
     */
    private static Oauth2 userInfoService;

    /**
     * Google api 授權範圍，目前只需要存取聯絡人，和取得使用者的帳號名稱與 email
     */
    private final static List<String> SCOPES =
            Arrays.asList("https://www.googleapis.com/auth/userinfo.profile",
                    "https://www.googleapis.com/auth/userinfo.email",
                    "https://www.googleapis.com/auth/contacts.readonly");

    /**
     * Root URL of the sign-in stand-in (system property torrevex.googleRoot) that takes the place
     * of Google's sign-in, userinfo and People hosts; null: Google's own.
     */
    private final static String standInRoot = System.getProperty("torrevex.googleRoot") == null ? null
            : System.getProperty("torrevex.googleRoot").replaceFirst("/*$", "/");

    /**
     * @return the stand-in's root URL when one is set, otherwise the service's own
     */
    private static String rootUrl(String serviceRootUrl) {
        // Trailing slashes on the property were collapsed to exactly one when it was read, so
        // "root//" and "root" both give "root/". The service clients take that value as their root
        // URL.
        return standInRoot != null ? standInRoot : serviceRootUrl;
    }

    /**
     * Points the flow's authorization and token URLs at the stand-in when one is set.
     */
    private static GoogleAuthorizationCodeFlow.Builder withStandIn(GoogleAuthorizationCodeFlow.Builder builder) {
        // Returns the same builder unchanged when no property is set; otherwise it appends
        // o/oauth2/auth and token to the root, relying on its single trailing slash.
        return standInRoot == null ? builder : builder
                .setAuthorizationServerEncodedUrl(standInRoot + "o/oauth2/auth")
                .setTokenServerUrl(new GenericUrl(standInRoot + "token"));
    }

    /**
     * Builds the OAuth authorization-code flow from the bundled client secrets and runs it through
     * a browser, with a loopback receiver for the reply. httpTransport and dataStoreFactory must
     * already be assigned, because the flow is built from them.
     */
    private static Credential authorize() throws IOException {
        FileLogger.instance.debug("GoogleServices", "authorize 1");
        // 載入 clientId 與 clientSecret 從 resources
        GoogleClientSecrets clientSecrets =
                GoogleClientSecrets.load(jsonFactory,
                        new InputStreamReader(SettingsApp.class.getResourceAsStream("/client_secrets.json")));
        // Apart from the client ID, these debug lines log only whether each secrets part is
        // present, printing <hidden> in place of the value.
        FileLogger.instance.debug("GoogleServices", "authorize 2, clientSecrets=" + (clientSecrets != null ? "<hidden>" : null));
        FileLogger.instance.debug("GoogleServices", "clientSecrets.getInstalled()=" + (clientSecrets.getInstalled() != null ? "<hidden>" : null));
        FileLogger.instance.debug("GoogleServices", "clientSecrets.getWeb()=" + (clientSecrets.getWeb() != null ? "<hidden>" : null));
        FileLogger.instance.debug("GoogleServices", "clientSecrets.getDetails()=" + (clientSecrets.getDetails() != null ? "<hidden>" : null));
        FileLogger.instance.debug("GoogleServices", "clientSecrets.getDetails().getClientId()=" + clientSecrets.getDetails().getClientId());
        FileLogger.instance.debug("GoogleServices", "clientSecrets.getDetails().getClientSecret()=" + (clientSecrets.getDetails().getClientSecret() != null ? "<hidden>" : null));
        // Ends the whole process with status 1 when the client ID starts with "Enter" or the
        // secret starts with "Enter ", so no sign-in is attempted with such values.
        if (clientSecrets.getDetails().getClientId().startsWith("Enter")
                || clientSecrets.getDetails().getClientSecret().startsWith("Enter ")) {
            System.exit(1);
        }

        FileLogger.instance.debug("GoogleServices", "Before build GoogleAuthorizationCodeFlow");
        // 設定授權流程
        GoogleAuthorizationCodeFlow flow = withStandIn(new GoogleAuthorizationCodeFlow.Builder(httpTransport, jsonFactory, clientSecrets, SCOPES))
                .setDataStoreFactory(dataStoreFactory)
                .build();
        FileLogger.instance.debug("GoogleServices", "After build GoogleAuthorizationCodeFlow");

        // 透過瀏覽器授權並取得使用者 "user" 的 credential
        return new BrowserAuthorizer(flow, new LoopbackReceiver()).authorize("user");
    }

    /**
     * 取得 Google 的使用者資料，userInfoService 須先完成初始化
     */
    private static Userinfo fetchUserInfo() throws IOException {
        // Makes one userinfo GET with the current credential. Token errors during refresh surface
        // from this call, which is why loginAndGetUserInfo catches TokenResponseException around
        // it.
        return userInfoService.userinfo().get().execute();
    }

    /**
     * 刪除儲存的 StoredCredential 檔案，以便重新登入。
     */
    public static void clearStoredCredentials() {
        // Deletes the credential file from both the settings root directory and the migrated
        // app-data location. A missing file is ignored because the delete results are not checked.
        new File(SettingsManager.getInstance().getRootDir(), "StoredCredential").delete();
        AppUtils.getMigratedFile("StoredCredential").delete();
    }

    /**
     * 登入後取得使用者 Google 帳號基本資訊。
     * 遇到 invalid_grant 時清除 StoredCredential 並重新授權。
     *
     * @return Google 使用者登入基本資訊
     */
    public static Userinfo loginAndGetUserInfo() throws IOException, GeneralSecurityException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException {
        try {
            FileLogger.instance.info("GoogleServices", "Enter loginGoogleAndGetUserInfo");
            File dataStoreDir = AppUtils.getAppDataDirectory();

            // A new trusted transport and file store are built on every call, replacing the shared
            // fields that authorize() reads.
            httpTransport = GoogleNetHttpTransport.newTrustedTransport();
            dataStoreFactory = new FileStoreFactory(dataStoreDir);
            // authorization
            FileLogger.instance.info("GoogleServices", "Before authorize");
            Credential credential = authorize();
            FileLogger.instance.info("GoogleServices", "After authorize");
            // set up global Oauth2 instance
            userInfoService = new Oauth2.Builder(httpTransport, jsonFactory, credential)
                    .setRootUrl(rootUrl(Oauth2.DEFAULT_ROOT_URL))
                    .setApplicationName("torrevex-for-windows").build();
            // run commands
            try {
                // Only a token error whose details name invalid_grant gets one retry: stored
                // credentials are cleared, the store is rebuilt, the browser sign-in is repeated
                // and the userinfo call is made again. Any other token error, or a second failure,
                // propagates.
                return fetchUserInfo();
            } catch (TokenResponseException tre) {
                // getDetails() may be null, in which case cause is null and the exception is
                // rethrown unchanged.
                String cause = tre.getDetails() != null ? tre.getDetails().getError() : null;
                if ("invalid_grant".equals(cause)) {
                    // 清除過期的 StoredCredential 並重新授權
                    FileLogger.logTagged("GoogleServices",
                            "invalid_grant detected — clearing stale StoredCredential and re-authorizing");
                    clearStoredCredentials();
                    dataStoreFactory = new FileStoreFactory(dataStoreDir);
                    Credential newCredential = authorize();
                    userInfoService = new Oauth2.Builder(httpTransport, jsonFactory, newCredential)
                            .setRootUrl(rootUrl(Oauth2.DEFAULT_ROOT_URL))
                            .setApplicationName("torrevex-for-windows").build();
                    return fetchUserInfo();
                }
                throw tre;
            }
        } catch (Exception ex) {
            // Every failure is logged with its message at error level and rethrown as is, so
            // callers see the original exception type.
            FileLogger.instance.error("GoogleServices", ex.getMessage());
            throw ex;
        }
    }

    /**
     * 以 Google api 取得聯絡人名稱
     *
     * @return 聯絡人顯示名稱
     */
    public static Set<String> fetchContactNames() throws IOException, GeneralSecurityException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException {

        Set<String> names = new HashSet<>();
        File dataStoreDir = AppUtils.getAppDataDirectory();

        // Sets up the transport, store and credential the same way as loginAndGetUserInfo, but
        // without the invalid_grant retry.
        httpTransport = GoogleNetHttpTransport.newTrustedTransport();
        dataStoreFactory = new FileStoreFactory(dataStoreDir);
        // authorization
        Credential credential = authorize();
        // set up global Oauth2 instance
        userInfoService = new Oauth2.Builder(httpTransport, jsonFactory, credential)
                .setRootUrl(rootUrl(Oauth2.DEFAULT_ROOT_URL))
                .setApplicationName("torrevex-for-windows").build();
        // set up people api
        PeopleService peopleService = new PeopleService.Builder(httpTransport, jsonFactory, credential)
                .setRootUrl(rootUrl(PeopleService.DEFAULT_ROOT_URL))
                .setApplicationName("torrevex-for-windows").build();
        PeopleService.People people = peopleService.people();
        PeopleService.People.Connections connections = people.connections();
        // Requests only the names field of the connections of people/me, up to 500 per page.
        PeopleService.People.Connections.List listRequest = connections.list("people/me")
                .setRequestMaskIncludeField("person.names");
        String nextPageToken = null;
        do {
            // The first request goes without a page token; later ones reuse the same request
            // object with the token from the previous response.
            if (nextPageToken != null && nextPageToken.length() > 0) {
                listRequest.setPageToken(nextPageToken);
            }
            ListConnectionsResponse response = listRequest.setPageSize(500).execute();
            List<Person> connectionList = response.getConnections();
            if (connectionList != null) {
                for (Person person : connectionList) {
                    List<Name> nameEntries = person.getNames();
                    // Contacts with no names list are skipped. Each display name goes into a
                    // HashSet, so two contacts with the same name yield one entry.
                    if (nameEntries == null) continue;
                    for (Name nameEntry : nameEntries) {
                        names.add(nameEntry.getDisplayName());
                    }
                }
            }
            // A null or empty next-page token ends the loop; with no contacts at all, the set
            // comes back empty.
            nextPageToken = response.getNextPageToken();
        } while (nextPageToken != null && nextPageToken.length() > 0);
        return names;
    }
}
