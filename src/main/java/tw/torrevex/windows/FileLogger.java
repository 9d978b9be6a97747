/*
 * Appends timestamped lines to torrevex.log in the app data directory, but only while enabled.
 * Class loading sets enabled from a log=y line in torrevex.ini, and setEnabled can change it
 * later. The static log method is the single synchronized write path: it updates the rotation
 * counter, then opens, appends to and closes the file on each call. Every Logger method and
 * logTagged only prefixes the tag and a level marker before calling log or logException, so every
 * instance, including the shared one, writes to the same file.
 */
package tw.torrevex.windows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.stream.Stream;

import tw.torrevex.core.Logger;

/**
 * Logger to file for debugging.
 */
public final class FileLogger implements Logger {
    private final static File logDirectory =
            AppUtils.getAppDataDirectory();
    private final static File logFile =
            new File(logDirectory, "torrevex.log");
    private final static SimpleDateFormat dateFormat =
            new SimpleDateFormat("[MM/dd HH:mm:ss.SSS ]");
    private static boolean enabled = false;
    public static FileLogger instance = new FileLogger();

    /**
     * Starts at the 1 MiB threshold, so the first logged message checks the size of an existing
     * file right away.
     */
    private static long bytesWritten = 1048576;

    static {
        try {
            File iniFile = AppUtils.getMigratedFile("torrevex.ini");
            if (iniFile.exists()) {
                // 判斷設定檔有沒有 log=y 這一行來開啟記錄檔
                try (Stream<String> lines = Files.lines(iniFile.toPath(), StandardCharsets.UTF_8)) {
                    // Whitespace is removed and case is ignored, so " LOG = Y " turns the log on;
                    // a missing file or a read error leaves it off.
                    enabled = lines.anyMatch(line ->
                            line.replaceAll("\\s", "").equalsIgnoreCase("log=y"));
                }
            }
        } catch (IOException ex) {
            // do nothing
        }
    }

    /**
     * Counts message characters rather than encoded bytes, and checks the file size only after
     * about 1 MiB of them. Above 50 MiB the file is renamed to torrevex.log.1, which replaces any
     * older backup.
     */
    private static synchronized void rotateIfNeeded(int bytes) {
        bytesWritten += bytes;
        if (bytesWritten < 1048576) return;
        bytesWritten = 0;
        // After writing 1MB, check if max rotation size is reached
        if (FileLogger.logFile.length() > 50 * 1048576) {
            File backupFile = new File(FileLogger.logFile.getParentFile(), "torrevex.log.1");
            backupFile.delete();
            FileLogger.logFile.renameTo(backupFile);
        }
    }

    public static synchronized void log(String msg) {
        try {
            if (!enabled) return;

            rotateIfNeeded(msg.length());

            // 輸出記錄檔
            try (Writer w = new OutputStreamWriter(
                    new FileOutputStream(logFile, true),
                    StandardCharsets.UTF_8)) {
                // dateFormat is shared, but it is used only here inside this synchronized method,
                // so one thread formats at a time.
                w.write(dateFormat.format(new Date()));
                w.write(msg);
                if (!msg.endsWith("\n")) {
                    w.write('\n');
                }
            }
        } catch (IOException ex) {
            // do nothing
        }
    }

    public static void logException(String msg, Throwable t) {
        try {
            if (!enabled) return;

            // Writes the tagged message with its timestamp first; printStackTrace then appends the
            // trace lines after it without a timestamp.
            log(msg);

            // 把 Throwable 的資訊輸出到記錄檔
            PrintWriter pw = new PrintWriter(new FileWriter(logFile, StandardCharsets.UTF_8, true));
            t.printStackTrace(pw);
            pw.close();
        } catch (IOException ex) {
            // do nothing
        }
    }

    @Override
    public void verbose(String tag, String msg) {
        debug(tag, msg); // 直接呼叫 debug
    }

    @Override
    public void debug(String tag, String msg) {
        // 輸出訊息到記錄檔
        log("[" + tag + "] " + msg);
    }

    @Override
    public void debug(String tag, String prefix, Throwable t) {
        logException("[" + tag + "] " + prefix, t);
    }

    @Override
    public void info(String tag, String msg) {
        // 輸出訊息到記錄檔
        log("[" + tag + "] " + msg);
    }

    @Override
    public void info(String tag, String prefix, Throwable t) {
        logException("[" + tag + "] " + prefix, t);
    }

    @Override
    public void warning(String tag, String msg) {
        log("[" + tag + "] Warning>" + msg);
    }

    /** Turns writing the log file on or off. */
    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void logTagged(String tag, String msg) {
        log("[" + tag + "] " + msg);
    }

    @Override
    public void error(String tag, String prefix) {
        log("[" + tag + "] Error>" + prefix);
    }

    @Override
    public void error(String tag, String prefix, Throwable t) {
        logException("[" + tag + "] Error>" + prefix, t);
    }
}
