/*
 * Stand-in for the JUnique library (it.sauronsoftware.junique), which no package
 * registry serves. Only the parts the settings app calls are here.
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
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public final class JUnique {

    private static final Map<String, Holder> HELD = new HashMap<>();

    private JUnique() {
    }

    public static void acquireLock(String id) throws AlreadyLockedException {
        acquireLock(id, null);
    }

    public static synchronized void acquireLock(String id, MessageHandler handler)
            throws AlreadyLockedException {
        if (HELD.containsKey(id)) {
            throw new AlreadyLockedException(id);
        }
        RandomAccessFile lockFile = null;
        try {
            lockFile = new RandomAccessFile(file(id, ".lock"), "rw");
            FileChannel channel = lockFile.getChannel();
            FileLock lock;
            try {
                lock = channel.tryLock();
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
            Holder holder = new Holder(lockFile, lock, server, handler);
            HELD.put(id, holder);
            Thread listener = new Thread(holder::serve, "JUnique-" + id);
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

    public static synchronized void releaseLock(String id) {
        Holder holder = HELD.remove(id);
        if (holder != null) {
            file(id, ".port").delete();
            holder.release();
            file(id, ".lock").delete();
        }
    }

    /**
     * Sends a message to the holder of the lock.
     *
     * @return the holder's reply, or null when no holder answers
     */
    public static String sendMessage(String id, String message) {
        try {
            String port = Files.readString(file(id, ".port").toPath(), StandardCharsets.UTF_8).trim();
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(port))) {
                socket.setSoTimeout(5000);
                Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                out.write(escape(message) + "\n");
                out.flush();
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String reply = in.readLine();
                return reply == null || reply.isEmpty() ? null : unescape(reply.substring(1));
            }
        } catch (IOException | NumberFormatException ex) {
            return null;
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

    private static final class Holder {
        private final RandomAccessFile lockFile;
        private final FileLock lock;
        private final ServerSocket server;
        private final MessageHandler handler;

        Holder(RandomAccessFile lockFile, FileLock lock, ServerSocket server, MessageHandler handler) {
            this.lockFile = lockFile;
            this.lock = lock;
            this.server = server;
            this.handler = handler;
        }

        void serve() {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    String line = in.readLine();
                    String reply = null;
                    if (line != null && handler != null) {
                        reply = handler.handle(unescape(line));
                    }
                    Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                    // A leading '=' tells an empty reply from a missing one.
                    out.write(reply == null ? "\n" : "=" + escape(reply) + "\n");
                    out.flush();
                } catch (IOException | RuntimeException ex) {
                    // A broken connection or a failing handler leaves the listener running.
                }
            }
        }

        void release() {
            try {
                server.close();
            } catch (IOException ignored) {
            }
            try {
                lock.release();
                lockFile.close();
            } catch (IOException ignored) {
            }
        }
    }
}
