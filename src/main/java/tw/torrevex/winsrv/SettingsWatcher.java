package tw.torrevex.winsrv;

import tw.torrevex.core.Logger;
import tw.torrevex.windows.TorrevexSettings;

/**
 * Detects external changes to {@code preferences.dat} and {@code license.dat}
 * by comparing their timestamps and applies them to the in-memory settings:
 * settings are reloaded and the license state is reset when changed.
 */
final class SettingsWatcher {

    private static final String TAG = "SettingsWatcher";

    private final Logger log;

    private long lastTimestamp;
    private long lastLicenseTimestamp;

    SettingsWatcher(Logger log) {
        this.log = log;
    }

    /** Snapshots both file timestamps as the baseline for {@link #checkAndReload()}. */
    final void prime() {
        TorrevexSettings s = TorrevexSettings.getInstance();
        lastTimestamp = s.getSettingsFileTimestamp();
        lastLicenseTimestamp = s.getLicenseFileTimestamp();
    }

    /** Reloads {@code preferences.dat} and resets the license state if either file's timestamp changed. */
    final void checkAndReload() {
        TorrevexSettings s = TorrevexSettings.getInstance();
        long current = s.getSettingsFileTimestamp();
        if (current != lastTimestamp) {
            lastTimestamp = current;
            try {
                s.loadSettingsValueFromFile();
                log.info(TAG, "preferences.dat reloaded");
            } catch (Exception e) {
                log.debug(TAG, "reload failed", e);
            }
        }
        long licenseTimestamp = s.getLicenseFileTimestamp();
        if (licenseTimestamp != lastLicenseTimestamp) {
            lastLicenseTimestamp = licenseTimestamp;
            s.resetLicenseState();
            log.info(TAG, "license.dat changed, license state reset");
        }
    }
}
