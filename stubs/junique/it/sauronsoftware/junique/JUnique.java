/*
 * Stand-in for the JUnique library (it.sauronsoftware.junique), which no package
 * registry serves. It keeps only what SettingsApp.isAlreadyRunning calls:
 * acquireLock(id, handler) and sendMessage(id, message). A lock is held until the
 * process ends, and a message gets no reply.
 *
 * One lock per id: a FileLock on "<tmpdir>/junique-<id>.lock". The holder listens on a
 * loopback ServerSocket whose port it writes to "<tmpdir>/junique-<id>.port"; a later
 * instance connects to that port to deliver its message, which the holder's
 * MessageHandler receives.
 */
package it.sauronsoftware.junique;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public final class JUnique {

    // Open as long as the process runs: closing the file would let the lock go.
    private static final Map<String, RandomAccessFile> HELD = new HashMap<>();

    private JUnique() {
    }

    public static synchronized void acquireLock(String id, MessageHandler handler)
            throws AlreadyLockedException {
        RandomAccessFile lockFile = null;
        try {
            lockFile = new RandomAccessFile(file(id, ".lock"), "rw");
            FileLock lock;
            try {
                lock = lockFile.getChannel().tryLock();
            } catch (OverlappingFileLockException ex) {
                lock = null;
            }
            if (lock == null) {
                lockFile.close();
                throw new AlreadyLockedException(id);
            }
            ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
            Files.writeString(file(id, ".port").toPath(),
                    Integer.toString(server.getLocalPort()), StandardCharsets.UTF_8);
            HELD.put(id, lockFile);
            Thread listener = new Thread(() -> serve(server, handler), "JUnique-" + id);
            listener.setDaemon(true);
            listener.start();
        } catch (IOException ex) {
            // The lock cannot be taken at all; treat the id as held elsewhere.
            if (lockFile != null) {
                try {
                    lockFile.close();
                } catch (IOException ignored) {
                }
            }
            throw new AlreadyLockedException(id);
        }
    }

    /**
     * Sends a message to the holder of the lock; nothing happens when no holder listens.
     */
    public static void sendMessage(String id, String message) {
        try {
            String port = Files.readString(file(id, ".port").toPath(), StandardCharsets.UTF_8).trim();
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(port))) {
                Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                out.write(escape(message) + "\n");
                out.flush();
            }
        } catch (IOException | NumberFormatException ex) {
            // No holder to tell.
        }
    }

    // The id may hold any character: name the files by the id's UTF-16 units in hex.
    private static File file(String id, String suffix) {
        StringBuilder name = new StringBuilder("junique-");
        for (char c : id.toCharArray()) {
            name.append(String.format("%04x", (int) c));
        }
        return new File(System.getProperty("java.io.tmpdir"), name.append(suffix).toString());
    }

    // One message is one line on the wire.
    private static String escape(String text) {
        return text == null ? "" : text.replace("\\", "\\\\").replace("\n", "\\n");
    }

    private static String unescape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                char next = text.charAt(++i);
                sb.append(next == 'n' ? '\n' : next);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static void serve(ServerSocket server, MessageHandler handler) {
        while (true) {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line = in.readLine();
                if (line != null && handler != null) {
                    handler.handle(unescape(line));
                }
            } catch (IOException | RuntimeException ex) {
                // A broken connection or a failing handler leaves the listener running.
            }
        }
    }
}
