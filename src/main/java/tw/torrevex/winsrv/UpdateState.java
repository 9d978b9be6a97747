/*
 * Caches the outcome of the last update check in a small UTF-8 text file, so UpdateChecker keeps
 * its once-a-day limit and pending flag across restarts. load() never throws, and save() reports
 * failure only through its return value.
 */
package tw.torrevex.winsrv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * The cache of the last check result, persisted to update.dat as three
 * newline-separated lines (last-check epoch millis, latest version,
 * checked version).
 */
final class UpdateState {
    static final String FILE_NAME = "update.dat";

    long lastCheckTime;
    String latestVersion = "";
    String checkedVersion = "";

    /**
     * An empty latestVersion, which is what is written when the server offered nothing, means no
     * update.
     */
    final boolean isUpdatePending() {
        return !latestVersion.isEmpty();
    }

    /**
     * Any read/parse failure (and a checked version that differs from
     * `expectedVersion`) returns a fresh empty entry.
     */
    static UpdateState load(File file, String expectedVersion) {
        UpdateState fresh = new UpdateState();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            String checkTime = r.readLine();
            String latestVersion = r.readLine();
            String checkedVersion = r.readLine();
            if (checkTime == null || latestVersion == null || checkedVersion == null) {
                return fresh;
            }
            // Compared untrimmed, so a checked-version line with trailing spaces counts as a
            // mismatch and discards the cache.
            if (!checkedVersion.equals(expectedVersion)) {
                return fresh;
            }
            // A non-numeric first line throws here and is caught below, which gives an empty
            // entry.
            fresh.lastCheckTime = Long.parseLong(checkTime.trim());
            fresh.latestVersion = latestVersion.trim();
            fresh.checkedVersion = checkedVersion;
            return fresh;
        } catch (Exception e) {
            return fresh;
        }
    }

    final boolean save(File file) {
        // Truncates and rewrites the whole file. Null versions are written as empty lines so
        // load() still finds three lines.
        try (Writer w = new OutputStreamWriter(
                new FileOutputStream(file), StandardCharsets.UTF_8)) {
            w.write(Long.toString(lastCheckTime));
            w.write("\n");
            w.write(latestVersion == null ? "" : latestVersion);
            w.write("\n");
            w.write(checkedVersion == null ? "" : checkedVersion);
            w.write("\n");
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
