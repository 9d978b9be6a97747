/*
 * Holds process-wide paths set by init and read through static getters; the getters return null
 * until init has run. init fills in defaults for missing directories and creates the app data
 * directory.
 */
package tw.torrevex.winsrv;

import java.io.File;

public final class ServerEnv {

	/**
	 * Fixed value; no code shown here changes it.
	 */
	private static String exeName = "TorrevexServer";

    private static String appDataDirectory;
    private static String programDirectory;
    private static String settingsAppPath;

    private ServerEnv() {
    }

    /**
     * Null arguments get defaults: APPDATA (or user.home) plus "Torrevex", and the working
     * directory. settingsAppPath is stored as given, even null.
     */
    public static void init(String appDataDirectory, String programDirectory, String settingsAppPath) {
        if (appDataDirectory == null) {
            String dataDir = System.getenv("APPDATA");
            if (dataDir == null) {
                dataDir = System.getProperty("user.home");
            }
            // The default is the data directory plus the platform separator and "Torrevex".
            appDataDirectory = dataDir + java.io.File.separator + "Torrevex";
        }
        if (programDirectory == null) {
            // Keeps the "." segment, so the result ends in a separator followed by a dot.
            programDirectory = new File(".").getAbsolutePath();
        }
        ServerEnv.appDataDirectory = appDataDirectory;
        ServerEnv.programDirectory = programDirectory;
        ServerEnv.settingsAppPath = settingsAppPath;
        // Creates any missing parent directories too; an existing directory is left as it is.
        new File(ServerEnv.appDataDirectory).mkdirs();
    }
    
    public static String getAppDataDirectory() {
        return appDataDirectory;
    }

    public static String getProgramDirectory() {
        return programDirectory;
    }

    public static String getSettingsAppPath() {
        return settingsAppPath;
    }
    
    public static String getExeName() {
    	return exeName;
    }
}
