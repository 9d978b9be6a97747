/*
 * Runs a line-based request server over a pair of streams using three threads. The calling thread
 * reads "id|json" lines, answers pings itself and queues everything else. A separate engine thread
 * takes queued requests one at a time, dispatches them and writes "R|id|json" replies. A watchdog
 * halts the process when one request runs too long. Because the reader and the engine both write
 * replies, write serialises output on the stream.
 */
package tw.torrevex.winsrv;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public final class ServerLoop {

    /**
     * When 256 requests are waiting, the reader blocks in put until the engine takes one.
     */
    private static final int QUEUE_CAPACITY = 256;

    private static final long STALL_EXIT_MS = 7000L;
    private final ServerService service;
    private final RequestDispatcher dispatcher;

    /**
     * Each element is a two-item array: the caller's id and the raw JSON body.
     */
    private final BlockingQueue queue = new ArrayBlockingQueue(QUEUE_CAPACITY);
    private final PrintStream out;
    private final BufferedReader in;

    /**
     * Zero means idle; otherwise it holds the time the engine took the current request.
     */
    private final AtomicLong requestStartedAt = new AtomicLong();
    private volatile boolean stopped;

    public ServerLoop(ServerService service, RequestDispatcher dispatcher, InputStream input, OutputStream output) {
        this.service = service;
        this.dispatcher = dispatcher;
        this.in = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        // autoflush: replies must reach the pipe as soon as println returns
        try {
            this.out = new PrintStream(output, true, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e); // cannot appear for UTF-8
        }
    }

    public final void run() {
        Thread engine = new Thread(this::engineLoop, "engine");
        engine.setDaemon(false);
        engine.start();

        Thread watchdog = new Thread(this::anrWatchdogLoop, "anr-watchdog");
        watchdog.setDaemon(true);
        watchdog.start();

        readerLoop();

        stopped = true;
        engine.interrupt();
    }

    private void readerLoop() {
        try {
            String line;
            while ((line = in.readLine()) != null) {
                int bar = line.indexOf('|');
                // Lines with no bar, or with the bar first and so an empty id, are dropped without
                // a reply.
                if (bar <= 0)
                    continue;
                String id = line.substring(0, bar);
                String body = line.substring(bar + 1);
                // Only bodies containing the quoted text "ping" are parsed here; all other
                // requests reach the queue unparsed.
                if (body.contains("\"ping\"")) { // cheap pre-check before parsing
                    try {
                        JsonObject req = Json.parse(body).asObject();
                        if ("ping".equals(req.getString("m", ""))) {
                            // answer inline so pings don't queue behind a stalled engine
                            write(id, Json.object().add("seq", req.getInt("seq", 0)).add("ok", true));
                            continue;
                        }
                    } catch (Exception ignore) { // fall through and let the engine report it
                    }
                }
                // Blocks while the queue is full, which also stops reading further lines, pings
                // included.
                queue.put(new String[] { id, body });
            }
        } catch (Exception e) {
            service.log().error("ServerLoop", "reader terminated", e);
        }
        // Wait up to 2s for the engine to take the queued requests, then exit.
        long deadline = System.currentTimeMillis() + 2000L;
        while (!queue.isEmpty() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                break;
            }
        }
        System.exit(0);
    }

    private void engineLoop() {
        while (!stopped) {
            String[] item;
            try {
                item = (String[]) queue.take();
            } catch (InterruptedException e) {
                return;
            }
            // Stamped after take, so time spent waiting in the queue never counts toward the stall
            // limit.
            requestStartedAt.set(System.currentTimeMillis());
            try {
                JsonObject req = Json.parse(item[1]).asObject();
                JsonObject reply = dispatcher.dispatch(req);
                write(item[0], reply);
            } catch (Exception e) {
                // the request's seq is unknown here, so the error goes out under seq 0
                service.log().error("ServerLoop", "bad request line", e);
                // The id is still echoed, so the caller can match this error to the line it sent.
                write(item[0], Json.object().add("seq", 0).add("ok", false).add("err", "unparseable request"));
            } finally {
                // Reset in finally, so an exception cannot leave a stale start time for the
                // watchdog.
                requestStartedAt.set(0L);
            }
        }
    }

    // Halts the process when a single request has been running longer than STALL_EXIT_MS.
    private void anrWatchdogLoop() {
        while (!stopped) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                return;
            }
            long started = requestStartedAt.get();
            // Checked once a second, so a stuck request is caught somewhere after 7 and before
            // about 8 seconds.
            if (started != 0L && System.currentTimeMillis() - started > STALL_EXIT_MS) {
                service.log().error("ServerLoop", "engine stalled >" + STALL_EXIT_MS + "ms, exiting for respawn");
                // halt ends the process with status 1 at once, without running shutdown hooks.
                Runtime.getRuntime().halt(1);
            }
        }
    }

    private void write(String id, JsonObject reply) {
        // An id "42" with reply {"seq":5,"ok":true} is written as R|42|{"seq":5,"ok":true} on a
        // single line.
        String frame = "R|" + id + "|" + reply.toString();
        synchronized (out) {
            out.println(frame);
        }
    }
}
