/*
 * Serializable holder for SOCKS proxy options: whether to use a proxy, the protocol version,
 * server, port, and an optional user name and password, plus two target fields for the torrevex
 * server. Every value is kept as given. Port and version are strings, and nothing here checks
 * them. The no-argument constructor yields a disabled SOCKS 5 setup with empty strings.
 */
package tw.torrevex.windows;

import java.io.Serializable;

/**
 * Socks 代理伺服器設定
 */
public class SocksProxySettings implements Serializable {
    /**
     * 使否使用 Socks 代理伺服器
     */
    private boolean useSocksProxy;
    /**
     * Socks5 or Socks4
     */
    private String socksVersion;
    /**
     * 代理伺服器 Domain name or IP
     */
    private String socksServer;
    /**
     * 代理伺服器 TCP 埠號
     */
    private String socksPort;
    /**
     * 是否需要使用者名稱與密碼
     */
    private boolean enableSocksAuth;
    /**
     * 使用者名稱
     */
    private String socksUserName;
    /**
     * socks 密碼
     */
    private String socksPassword;

    /**
     * 要使用 Socks 伺服器轉送的超注音伺服器位址
     */
    private String torrevexServerAddress = "";
    /**
     * 要使用 Socks 伺服器轉送的超注音 UDP Port
     */
    private String torrevexServerUdpPort = "";

    /**
     * Defaults are proxy off, version "5", empty server, port, user and password, and
     * authentication off.
     */
    public SocksProxySettings() {
        this(false, "5", "", "", false, "", "");
    }

    /**
     * 設定 socks
     */
    public SocksProxySettings(boolean useSocks, String socksVersion, String socksServer, String socksPort, boolean socksAuth, String socksUser, String socksPassword) {
        // The torrevex server address and UDP port are not set here and keep their empty-string
        // defaults; no setters exist for them.
        this.useSocksProxy = useSocks;
        // Strings are stored without trimming or null checks, so a caller may leave any of them
        // null.
        this.socksVersion = socksVersion;
        this.socksServer = socksServer;
        this.socksPort = socksPort;
        this.enableSocksAuth = socksAuth;
        this.socksUserName = socksUser;
        this.socksPassword = socksPassword;
    }

    public boolean isUseSocksProxy() {
        return useSocksProxy;
    }

    /**
     * Turning the proxy off leaves the server, port and credentials in place, so turning it back
     * on restores them.
     */
    public void setUseSocksProxy(boolean useSocksProxy) {
        this.useSocksProxy = useSocksProxy;
    }

    public String getSocksVersion() {
        return socksVersion;
    }

    public void setSocksVersion(String socksVersion) {
        this.socksVersion = socksVersion;
    }

    public String getSocksServer() {
        return socksServer;
    }

    public void setSocksServer(String socksServer) {
        this.socksServer = socksServer;
    }

    public String getSocksPort() {
        return socksPort;
    }

    public void setSocksPort(String socksPort) {
        this.socksPort = socksPort;
    }

    /**
     * This is only a flag; the user name and password stay stored whether or not it is on.
     */
    public boolean isEnableSocksAuth() {
        return enableSocksAuth;
    }

    public void setEnableSocksAuth(boolean enableSocksAuth) {
        this.enableSocksAuth = enableSocksAuth;
    }

    public String getSocksUserName() {
        return socksUserName;
    }

    public void setSocksUserName(String socksUserName) {
        this.socksUserName = socksUserName;
    }

    public String getSocksPassword() {
        return socksPassword;
    }

    public void setSocksPassword(String socksPassword) {
        this.socksPassword = socksPassword;
    }

    public String getTorrevexServerAddress() {
        return torrevexServerAddress;
    }

    public String getTorrevexServerUdpPort() {
        return torrevexServerUdpPort;
    }
}
