package tw.torrevex.ui;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/**
 * The light/dark mode and accent color of the Windows desktop, read from the
 * current user's registry. Other systems have no such setting: they report
 * light and no accent color.
 */
public final class SystemTheme {
    private static final String PERSONALIZE_KEY =
            "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize";
    private static final String DWM_KEY = "HKCU\\Software\\Microsoft\\Windows\\DWM";
    private static final long POLL_MILLIS = 2000L;

    /**
     * Copy-on-write lets the Swing thread iterate while other threads add listeners.
     */
    private static final List<Consumer<Boolean>> listeners = new CopyOnWriteArrayList<>();
    private static Thread monitor;
    /**
     * Volatile, so the monitor thread sees the false from stopMonitoring without locking.
     */
    private static volatile boolean monitoring;

    private SystemTheme() {
    }

    /**
     * @return true when Windows apps are set to the dark mode
     */
    public static boolean isDark() {
        Integer light = readDword(PERSONALIZE_KEY, "AppsUseLightTheme");
        // A missing value, or any system other than Windows, reads as light.
        return light != null && light == 0;
    }

    /**
     * @return the accent color, or null when the system has none
     */
    public static Color accentColor() {
        Integer abgr = readDword(DWM_KEY, "AccentColor");
        if (abgr == null) {
            return null;
        }
        // The registry keeps the color as 0xAABBGGRR.
        return new Color(abgr & 0xFF, (abgr >> 8) & 0xFF, (abgr >> 16) & 0xFF);
    }

    /**
     * Calls the listener on the Swing thread with the new dark flag whenever the
     * system mode changes; the first listener starts the monitor thread.
     */
    public static synchronized void addListener(Consumer<Boolean> listener) {
        listeners.add(listener);
        // Only a listener added with no thread running starts one, so after stopMonitoring the
        // next listener starts a fresh thread.
        if (monitor == null) {
            monitoring = true;
            monitor = new Thread(SystemTheme::monitor, "SystemTheme");
            // A daemon thread, so the polling never keeps the JVM alive.
            monitor.setDaemon(true);
            monitor.start();
        }
    }

    public static synchronized void stopMonitoring() {
        monitoring = false;
        if (monitor != null) {
            // The interrupt wakes the sleep, so the thread ends without waiting out the 2-second
            // poll.
            monitor.interrupt();
            monitor = null;
        }
    }

    private static void monitor() {
        // This first value is the baseline: listeners hear only changes, never the mode at start.
        boolean dark = isDark();
        while (monitoring) {
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException ex) {
                return;
            }
            boolean nowDark = isDark();
            if (nowDark != dark) {
                dark = nowDark;
                // Each queued task delivers the nowDark it captured, which is the value seen at
                // that poll.
                SwingUtilities.invokeLater(() -> {
                    for (Consumer<Boolean> listener : listeners) {
                        listener.accept(nowDark);
                    }
                });
            }
        }
    }

    // Reads a REG_DWORD value through reg.exe; null when absent or not on Windows.
    private static Integer readDword(String key, String name) {
        // Other systems skip the process and report no value.
        if (!System.getProperty("os.name", "").startsWith("Windows")) {
            return null;
        }
        try {
            // Error output is merged into the same stream, where lines without REG_DWORD are
            // passed over.
            Process process = new ProcessBuilder("reg", "query", key, "/v", name)
                    .redirectErrorStream(true).start();
            Integer value = null;
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    int idx = line.indexOf("REG_DWORD");
                    if (idx >= 0) {
                        // 9 is the length of "REG_DWORD"; the rest of the line is the value, such
                        // as "0x1".
                        String hex = line.substring(idx + 9).trim();
                        // Parsed as a long and then cast, so values above 0x7FFFFFFF keep their
                        // bits as a negative int.
                        value = (int) Long.parseLong(hex.startsWith("0x") ? hex.substring(2) : hex, 16);
                    }
                }
            }
            // The output is read to the end before waiting, so a full pipe cannot stall reg.
            process.waitFor();
            return value;
        } catch (Exception ex) {
            // Any failure, including a missing key or value, reads as no value.
            return null;
        }
    }
}
