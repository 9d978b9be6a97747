/*
 * Periodically asks an update server over UDP whether a newer version is available, and keeps the
 * answer in a volatile flag and a state file. start() runs a daemon thread that sleeps five
 * minutes between calls to tick(). tick() contacts the server only after the startup delay or
 * failure backoff has passed, only when the last successful check is a day old, and only for a
 * signed-in user. Requests and replies are built, ciphered and parsed by UpdateQuery and sent
 * through the Transport interface. Results are saved through UpdateState so the daily limit
 * survives restarts.
 */
package tw.torrevex.winsrv;

import com.eclipsesource.json.Json;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.LongSupplier;

import tw.torrevex.core.Logger;
import tw.torrevex.windows.TorrevexSettings;
import tw.torrevex.windows.AppUtils;

final class UpdateChecker {
    private static final String TAG = "UpdateChecker";
    /**
     * Five minutes (300,000 ms) between wake-ups. The other intervals are only honoured to this
     * granularity, so a check can run up to one poll late.
     */
    static final long POLL_INTERVAL_MS = 5L * 60 * 1000;
    /**
     * One day, 86,400,000 ms, between successful checks.
     */
    static final long CHECK_INTERVAL_MS = 24L * 60 * 60 * 1000;
    static final long RETRY_BACKOFF_MS = 60L * 60 * 1000;
    static final long STARTUP_DELAY_MS = 60L * 1000;
    private static final String DEFAULT_SERVER_NAME = "api.update-server.example";
    private static final int DEFAULT_SERVER_UDP_PORT = 81;
    private static final int SOCKET_TIMEOUT_MS = 6000;
    private static final String SOCKS_JSON_FILE = "socks.json";

    private final File stateFile;
    /** Version reported to the server as torrevexVersion. */
    private final String runningVersion;
    private final TorrevexSettings settings;
    private final Logger log;
    private final Transport transport;
    private final LongSupplier clock;

    /**
     * Volatile because it is written on the checker thread and read through isUpdatePending() from
     * other threads. Outside the constructor, the two times below are touched only inside tick().
     */
    private volatile boolean updatePending;
    private long lastCheckTime;
    private long nextAttemptTime;

    UpdateChecker(File stateFile, String runningVersion, TorrevexSettings settings,
            Logger log, Transport transport, LongSupplier clock) {
        this.stateFile = stateFile;
        this.runningVersion = runningVersion;
        this.settings = settings;
        this.log = log;
        this.transport = transport;
        this.clock = clock;
        // A state file saved by a different running version loads as empty. lastCheckTime is then
        // 0, so the first eligible tick checks at once.
        UpdateState s = UpdateState.load(stateFile, runningVersion);
        lastCheckTime = s.lastCheckTime;
        updatePending = s.isUpdatePending();
        // Holds off the first contact for a minute after construction. When ticks come from
        // loop(), the first one only arrives after a full poll interval anyway.
        nextAttemptTime = clock.getAsLong() + STARTUP_DELAY_MS;
    }

    static UpdateChecker create(TorrevexSettings settings, Logger log) {
        return new UpdateChecker(AppUtils.getMigratedFile(UpdateState.FILE_NAME),
                "2.3.0", settings, log, new UdpTransport(),
                new LongSupplier() {
                    @Override public long getAsLong() { return System.currentTimeMillis(); }
                });
    }

    final void start() {
        Thread t = new Thread(this::loop, "update-checker");
        // Marked as a daemon so this thread alone does not keep the JVM running; an interrupt
        // during the sleep ends loop().
        t.setDaemon(true);
        t.start();
    }

    final boolean isUpdatePending() {
        return updatePending;
    }

    private void loop() {
        while (true) {
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
            tick();
        }
    }

    final void tick() {
        try {
            long now = clock.getAsLong();
            if (now < nextAttemptTime) {
                return;
            }
            // A lastCheckTime in the future means the clock moved backwards. That also forces a
            // check instead of waiting up to a day past the stored time.
            if (lastCheckTime > now || now - lastCheckTime >= CHECK_INTERVAL_MS) {
                // None of these early returns set a backoff, so each later poll tries again.
                if (!settings.isUserAuthenticated()) {
                    return; // retry every poll until a user appears
                }
                String user = settings.getUserEmail();
                if (user == null || user.trim().isEmpty()) {
                    return;
                }
                if (!user.startsWith("win|")) {
                    user = "win|" + user;
                }
                String request = UpdateQuery.buildRequest(
                        UpdateQuery.PAYLOAD_VERSION, runningVersion, user);
                String reply = transport.query(request);
                String latest = UpdateQuery.parseLatestVersion(reply);
                // Memory is updated before the save. Even if the file cannot be written, this
                // process waits a full day before asking again.
                lastCheckTime = now;
                updatePending = latest != null;
                UpdateState s = new UpdateState();
                s.lastCheckTime = now;
                s.latestVersion = latest != null ? latest : "";
                s.checkedVersion = runningVersion;
                if (!s.save(stateFile)) {
                    log.warning(TAG, "cannot write " + stateFile.getAbsolutePath());
                    return;
                }
                log.info(TAG, "update check done, pending=" + updatePending);
            }
        } catch (Exception e) {
            // Retry after a backoff; the pending flag is left as it was.
            nextAttemptTime = clock.getAsLong() + RETRY_BACKOFF_MS;
            // lastCheckTime is not advanced on failure, so the next tick after the hour of backoff
            // checks again.
            log.info(TAG, "update check failed: " + e);
        }
    }

    interface Transport {
        /**
         * Sends one request and returns the deciphered JSON response.
         * Throws IOException when the server does not answer.
         */
        String query(String request) throws IOException;
    }

    /**
     * Sends one ciphered datagram per query and waits up to six seconds for one reply. The server
     * address and port are read again from socks.json on every call.
     */
    static final class UdpTransport implements Transport {

        @Override
        public final String query(String request) throws IOException {
            // The ciphered form takes 4 key bytes plus 2 bytes per char, so a 150-char request
            // becomes a 304-byte datagram.
            byte[] input = UpdateQuery.cipherToBytes(request);
            DatagramSocket socket = new DatagramSocket();
            try {
                socket.setSoTimeout(SOCKET_TIMEOUT_MS);
                DatagramPacket dpSend = new DatagramPacket(input, input.length,
                        InetAddress.getByName(serverName()), serverPort());
                socket.send(dpSend);
                // DatagramSocket cuts a reply longer than 4096 bytes down to this size.
                byte[] buffer = new byte[4096];
                DatagramPacket dpRecv = new DatagramPacket(buffer, buffer.length);
                // After SOCKET_TIMEOUT_MS, receive() throws SocketTimeoutException, an
                // IOException, and tick() turns that into the hour-long backoff.
                socket.receive(dpRecv);
                return UpdateQuery.decipherFromBytes(dpRecv.getData(), dpRecv.getLength());
            } finally {
                socket.close();
            }
        }

        // socks.json first, built-in default otherwise.
        private static String serverName() {
            String addr = socksValue("torrevexServerAddress");
            return addr.isEmpty() ? DEFAULT_SERVER_NAME : addr;
        }

        // socks.json first, default on any failure.
        private static int serverPort() {
            try {
                String port = socksValue("torrevexServerUdpPort");
                return port.isEmpty() ? DEFAULT_SERVER_UDP_PORT : Integer.parseInt(port);
            } catch (NumberFormatException e) {
                return DEFAULT_SERVER_UDP_PORT;
            }
        }

        // Any failure yields "" (and the caller substitutes the built-in default).
        private static String socksValue(String key) {
            try {
                File f = AppUtils.getMigratedFile(SOCKS_JSON_FILE);
                if (!f.exists()) {
                    return "";
                }
                String json = new String(Files.readAllBytes(f.toPath()),
                        StandardCharsets.UTF_8);
                // getString throws for a value that is not a JSON string, and the catch below
                // turns that into "". A port given as the number 9000 instead of the string "9000"
                // therefore falls back to the default.
                return Json.parse(json).asObject().getString(key, "");
            } catch (Exception e) {
                return "";
            }
        }
    }
}
