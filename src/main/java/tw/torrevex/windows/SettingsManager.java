/*
 * Keeps the input method's preferences, license state and SOCKS proxy settings in one lazily
 * created singleton, and persists each to its own file found through AppUtils. loadPreferences
 * reads preferences.dat in a fixed order: a packed 64-bit preference word, a machine UUID checked
 * against the current machine GUID, two strings, and optional trailing fields. savePreferences
 * writes the same order through writeFileAtomically. updateSettings changes the fields and saves
 * at once, and the getters and DictionaryConfig methods read the in-memory values. license.dat
 * holds a machine-derived key, a transformed user name, a minute timestamp, flags and a type byte,
 * while socks.json is read and written with Gson.
 */
package tw.torrevex.windows;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.internal.bind.JsonTreeReader;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import tw.torrevex.dictionary.DictionaryConfig;

/**
 * Implements DictionaryConfig, so the dictionary side reads the same fields that the settings UI
 * changes through updateSettings.
 */
public class SettingsManager implements DictionaryConfig {
    private static SettingsManager instance;

    // Layout of the 64-bit preferences word stored at the start of the
    // settings file. Each preference is packed with a shift/mask pair:
    //
    //   bit 0          : initialChineseMode
    //   bit 1          : traditionalChinese
    //   bit 2          : showCandidates
    //   bit 3          : fullShape
    //   bits 4-5       : startAssociationLen - 3
    //   bits 6-7       : keyboardLayout
    //   bits 8-15      : fontSize
    //   bits 16-18     : candidateLines
    //   bits 19-25     : dimensionPercentage
    //   bit 26         : outputFullShapePunctuation (0 = on, 1 = off)
    //   bit 27         : inputInFullForm
    //   bits 28-31     : modeSwitchingKey (ShiftKey code)
    //   bit 32         : disableShiftSpace
    //   bits 33-34     : rememberMode (RememberMode code)
    private static long initialChineseModeMask = 1L;
    /**
     * On read each field is shifted right first and then masked, so a mask is the field's width: 1
     * is one bit, 3 is two bits, 7 three, 15 four, 127 seven, 255 eight. The bit-0 field needs no
     * shift, which is why it has only a mask.
     */
    private static long traditionalChineseShift = 1L;
    private static long traditionalChineseMask = 1L;
    private static long showCandidatesShift = 2L;
    private static long showCandidatesMask = 1L;
    private static long fullShapeShift = 3L;
    private static long fullShapeMask = 1L;
    private static long startAssociationLenShift = 4L;
    /**
     * Two bits hold startAssociationLen minus 3, so decoded lengths run from 3 to 6; the default 4
     * is stored as 1.
     */
    private static long startAssociationLenMask = 3L;
    private static long keyboardLayoutShift = 6L;
    private static long keyboardLayoutMask = 3L;
    private static long fontSizeShift = 8L;
    /**
     * Eight bits allow 0..255, but loadPreferences resets anything outside 6..96 to 18.
     */
    private static long fontSizeMask = 255L;
    private static long candidateLinesShift = 16L;
    private static long candidateLinesMask = 7L;
    private static long dimensionPercentageShift = 19L;
    /**
     * Seven bits allow 0..127, which loadPreferences then clamps to 30..99.
     */
    private static long dimensionPercentageMask = 127L;
    private static long outputFullShapePunctuationShift = 26L;
    private static long outputFullShapePunctuationMask = 1L;
    private static long inputInFullFormShift = 27L;
    private static long inputInFullFormMask = 1L;
    private static long modeSwitchingKeyShift = 28L;
    /**
     * Only the low four bits of a ShiftKey code survive encoding.
     */
    private static long modeSwitchingKeyMask = 15L;
    private static long disableShiftSpaceShift = 32L;
    private static long disableShiftSpaceMask = 1L;
    private static long rememberShift = 33L;
    private static long rememberMask = 3L;

    // License timestamps are expressed as minutes since a fixed origin.
    private static long epochMillis = 0L;
    /**
     * 30240 * 4 = 120960 and 120960 / 3 = 40320 minutes, which is 672 hours or 28 days of trial.
     */
    private static int trialMinutes = 30240 * 4 / 3;

    /**
     * When true, getRootDir and getVersionDir return fixed paths instead of looking at where the
     * classes were loaded from.
     */
    public static boolean portableMode = false;

    /**
     * rootDir is always the parent of versionDir; both getters fill both fields together.
     */
    private String rootDir;
    private String versionDir;
    private File preferencesFile;
    private File socksFile;
    private boolean initialChineseMode = false;
    /**
     * Left at false until a preferences word or updateSettings sets it.
     */
    private boolean showCandidates;
    private boolean traditionalChinese = true;
    private boolean fullShape = false;
    private boolean disableShiftSpace = false;
    /**
     * Default 4, which encodes to the two-bit value 1.
     */
    private long startAssociationLen = 4L;
    private long keyboardLayout = 0L;
    private long fontSize = 18L;
    private long candidateLines = 2L;
    /**
     * Default theme and font names; they are written with writeUTF, so each must encode to at most
     * 65535 bytes of modified UTF-8.
     */
    private String themeName = "微軟藍";
    private String fontName = "微軟正黑體";
    private int fontStyle = 0;
    private boolean shiftKeyToMoveSelectedCandidate = false;
    private boolean shiftViKeysToMoveSelectedCandidate = true;
    private boolean showModeIcon = true;
    private boolean shiftIkjlKeysToMoveSelectedCandidate = false;
    private long dimensionPercentage = 50L;
    private boolean inputInFullForm;
    /**
     * Defaults to true, and it is stored inverted: a zero bit means on, so a word with that bit
     * clear decodes to true.
     */
    private boolean outputFullShapePunctuation = true;
    /**
     * Type 3 makes saveLicense write a key derived from the machine id; every other type writes
     * "X".
     */
    private int licenseType = 0;
    /**
     * Null until loadPreferences or savePreferences resolves it from the file or from
     * AppUtils.readMachineGuid.
     */
    private UUID machineId;
    private String userName;
    /**
     * Minutes since the origin used by minutesSinceEpoch; the trial countdown measures from this
     * value.
     */
    private int licenseDate;
    private int licenseFlags;
    /**
     * Shared by encodeText and decodeText, which clear it on entry, so two of these calls must not
     * run at once on the single instance.
     */
    private StringBuilder scratchBuilder = new StringBuilder();

    /**
     * Lazily creates the one instance on first call; the constructor is private, so this is the
     * only way to get one.
     */
    public static SettingsManager getInstance() {
        if (instance == null) {
            instance = new SettingsManager();
        }
        return instance;
    }

    private SettingsManager() {
    }

    /**
     * Resolves the path once through AppUtils.getMigratedFile and caches it, so later calls reuse
     * the same File.
     */
    private File getPreferencesFile() {
        if (preferencesFile == null) {
            preferencesFile = AppUtils.getMigratedFile("preferences.dat");
        }
        return preferencesFile;
    }

    private File getSocksFile() {
        if (socksFile == null) {
            socksFile = AppUtils.getMigratedFile("socks.json");
        }
        return socksFile;
    }

    /**
     * Builds the word by shifting each field into place and OR-ing the parts; shifts bind tighter
     * than |, so every term is shifted before the OR. With the defaults, traditionalChinese gives
     * 2, association length 4 gives 1 << 4 = 16, font size 18 gives 18 << 8 = 4608, and two
     * candidate lines give 2 << 16 = 131072. startAssociationLen is shifted without a mask, so it
     * must stay within 3..6.
     */
    private long encodePreferences() {
        return (initialChineseMode ? initialChineseModeMask : 0L)
                | (traditionalChinese ? traditionalChineseMask : 0L) << traditionalChineseShift
                | (showCandidates ? showCandidatesMask : 0L) << showCandidatesShift
                | (fullShape ? fullShapeMask : 0L) << fullShapeShift
                | (startAssociationLen - 3L) << startAssociationLenShift
                | (keyboardLayout & keyboardLayoutMask) << keyboardLayoutShift
                | (fontSize & fontSizeMask) << fontSizeShift
                | (candidateLines & candidateLinesMask) << candidateLinesShift
                | (dimensionPercentage & dimensionPercentageMask) << dimensionPercentageShift
                | (outputFullShapePunctuation ? 0L : outputFullShapePunctuationMask) << outputFullShapePunctuationShift
                | (inputInFullForm ? inputInFullFormMask : 0L) << inputInFullFormShift
                | (modeSwitchingKey.getCode() & modeSwitchingKeyMask) << modeSwitchingKeyShift
                | (disableShiftSpace ? disableShiftSpaceMask : 0L) << disableShiftSpaceShift
                | (rememberMode.getCode() & rememberMask) << rememberShift;
    }

    /**
     * versionDir becomes the directory that contains the code source (the jar or class folder),
     * and rootDir is its parent. If any step throws, the error is logged and both fields stay as
     * they were, so the getters can return null.
     */
    private void detectInstallPaths() {
        try {
            versionDir = new File(SettingsManager.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
            rootDir = new File(versionDir).getParent();
        } catch (Exception e) {
            FileLogger.instance.error("TorrevexSettings", "Cannot set class path.", e);
        }
    }

    /**
     * On first use, both getters fill both rootDir and versionDir, so calling either one also
     * prepares the other.
     */
    public final String getVersionDir() {
        if (versionDir == null) {
            if (portableMode) {
                rootDir = "c:\\Program Files\\Torrevex";
                versionDir = "c:\\Program Files\\Torrevex\\v2.3.0";
            } else {
                detectInstallPaths();
            }
        }
        return versionDir;
    }

    public final String getRootDir() {
        if (rootDir == null) {
            if (portableMode) {
                rootDir = "c:\\Program Files\\Torrevex";
                versionDir = "c:\\Program Files\\Torrevex\\v2.3.0";
            } else {
                detectInstallPaths();
            }
        }
        return rootDir;
    }

    /**
     * Loads preferences.dat, creating it when missing, and returns the packed
     * preferences word. A file written on another machine is deleted together
     * with the license and stored credentials.
     */
    public final long loadPreferences() throws IOException {
        File file;
        // A missing file is not an error: savePreferences writes the current in-memory values (and
        // resolves machineId on the way), and the encoding of those same values is returned.
        if (!(file = getPreferencesFile()).exists()) {
            FileLogger.instance.warning("TorrevexSettings", file.getAbsolutePath() + " does not exist!");
            savePreferences();
            return encodePreferences();
        } else {
            boolean corrupt = false;
            DataInputStream stream = null;

            long packed;
            try {
                // The read order must match savePreferences exactly: preference word, UUID high
                // bits, UUID low bits, theme, font, then the optional int and four booleans.
                packed = (stream = new DataInputStream(new FileInputStream(file))).readLong();
                long mostBits = stream.readLong();
                long leastBits = stream.readLong();

                // An all-zero machine id leaves the preference fields unchanged.
                boolean isZero = mostBits == 0L && leastBits == 0L;
                if (isZero) {
                    // Keep the in-memory fields at their current values.
                } else {
                    initialChineseMode = (packed & initialChineseModeMask) != 0L;
                    traditionalChinese = (packed >>> traditionalChineseShift & traditionalChineseMask) != 0L;
                    showCandidates = (packed >>> showCandidatesShift & showCandidatesMask) != 0L;
                    fullShape = (packed >>> fullShapeShift & fullShapeMask) != 0L;
                    // Adds back the 3 that encodePreferences subtracted; stored bits 01 give a
                    // length of 4.
                    startAssociationLen = (packed >>> startAssociationLenShift & startAssociationLenMask) + 3L;
                    keyboardLayout = packed >>> keyboardLayoutShift & keyboardLayoutMask;
                    fontSize = packed >>> fontSizeShift & fontSizeMask;
                    // An out-of-range size is replaced with the default 18 rather than clamped to
                    // the nearest bound.
                    if (fontSize < 6L || fontSize > 96L) {
                        fontSize = 18L;
                    }

                    candidateLines = packed >>> candidateLinesShift & candidateLinesMask;
                    dimensionPercentage = packed >>> dimensionPercentageShift & dimensionPercentageMask;
                    if (dimensionPercentage < 30L) {
                        dimensionPercentage = 30L;
                    } else if (dimensionPercentage > 99L) {
                        dimensionPercentage = 99L;
                    }

                    // Inverted bit: a cleared bit means full-shape punctuation is on, which
                    // matches the default true.
                    outputFullShapePunctuation = (packed >>> outputFullShapePunctuationShift & outputFullShapePunctuationMask) == 0L;
                    inputInFullForm = (packed >>> inputInFullFormShift & inputInFullFormMask) != 0L;
                    modeSwitchingKey = ShiftKey.fromCode((int) (packed >>> modeSwitchingKeyShift & modeSwitchingKeyMask));
                    disableShiftSpace = (packed >>> disableShiftSpaceShift & disableShiftSpaceMask) != 0L;
                    rememberMode = RememberMode.fromCode((int) (packed >>> rememberShift & rememberMask));
                }

                machineId = new UUID(mostBits, leastBits);
                String machineGuid;
                // A null GUID raises an IOException whose message carries the ★ marker, so the
                // catch below passes that message through instead of replacing it.
                if ((machineGuid = AppUtils.readMachineGuid()) == null) {
                    throw new IOException("★無法獲取機器代碼");
                }

                UUID expectedId = UUID.fromString(machineGuid);
                // A file from another machine sets corrupt, so the finally block deletes it.
                // License files and StoredCredential are also removed from both the root directory
                // and the migrated location. machineId is set to the current id before throwing,
                // so a later save writes the right id.
                if (!machineId.equals(expectedId)) {
                    corrupt = true;
                    deleteLicenseFiles();
                    new File(this.getRootDir(), "StoredCredential").delete();
                    AppUtils.getMigratedFile("StoredCredential").delete();
                    machineId = expectedId;
                    throw new IOException("★機器代碼不符");
                }

                // These reads run only after the machine check passes, so a rejected file never
                // changes the theme, font or trailing fields.
                themeName = stream.readUTF();
                fontName = stream.readUTF();

                // Each trailing field is read only if bytes remain, so a shorter file still loads
                // and its missing fields keep their in-memory values; new fields must therefore be
                // appended at the end in the same order.
                if (stream.available() > 0) {
                    fontStyle = stream.readInt();
                }
                if (stream.available() > 0) {
                    shiftKeyToMoveSelectedCandidate = stream.readBoolean();
                }
                if (stream.available() > 0) {
                    shiftViKeysToMoveSelectedCandidate = stream.readBoolean();
                }
                if (stream.available() > 0) {
                    showModeIcon = stream.readBoolean();
                }
                if (stream.available() > 0) {
                    shiftIkjlKeysToMoveSelectedCandidate = stream.readBoolean();
                }

                FileLogger.instance.info("TorrevexSettings", "Read settings from: " + file.getAbsolutePath());
                FileLogger.instance.info("TorrevexSettings", "UUID: " + machineId.toString());
            } catch (IOException ex) {
                FileLogger.instance.warning("TorrevexSettings", "Failed to read .preferences");
                corrupt = true;
                String msg;
                // A message containing ★ is kept as is, and any other, including a null message,
                // is replaced with a generic one; the original exception stays attached as the
                // cause.
                if ((msg = ex.getMessage()) == null || !msg.contains("★")) {
                    msg = "無法讀取參數檔";
                }
                throw new IOException(msg, ex);
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ignored) {
                    }
                }
                // The delete runs after the stream is closed. Because corrupt is set on every read
                // failure, the next loadPreferences call finds no file and takes the path that
                // writes a fresh one.
                if (corrupt) {
                    file.delete();
                }
            }

            // Returns the word exactly as read, not re-encoded from the fields, so a font size of,
            // say, 200 still appears here even though the field was reset to 18.
            return packed;
        }
    }

    /**
     * Writes the data through a temporary file and an atomic move, falling back
     * to an in-place write when that fails.
     */
    private static void writeFileAtomically(File target, byte[] data) throws IOException {
        // The temporary file is created in the target's own directory so the move stays on one
        // file system. sync() flushes the bytes to disk before the rename. The finally deletes the
        // temp file only when it is still there after a failure, since a successful move has
        // already renamed it.
        File tmp = null;
        try {
            tmp = File.createTempFile("preferences", ".tmp", target.getParentFile());
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(data);
                out.getFD().sync();
            }
            // When the atomic move, the temp-file creation or the temp write throws, the error is
            // only logged and control falls through to the in-place write below.
            Files.move(tmp.toPath(), target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE);
            return;
        } catch (IOException renameErr) {
            FileLogger.instance.info("TorrevexSettings",
                    "Replacing settings file failed, writing in place: " + renameErr);
        } finally {
            if (tmp != null) {
                tmp.delete();
            }
        }
        // Fall back to writing the target file in place.
        try (FileOutputStream out = new FileOutputStream(target)) {
            out.write(data);
        }
    }

    /**
     * Persists current preference values back to preferences.dat.
     */
    private void savePreferences() throws IOException {
        // The whole file is built in memory first, so writeFileAtomically gets the complete image
        // in a single call.
        File file = getPreferencesFile();
        DataOutputStream stream = null;
        try {
            // The machine id is resolved only once; a later save reuses the stored value,
            // including the id that loadPreferences assigns after a mismatch.
            if (machineId == null) {
                String machineGuid;
                if ((machineGuid = AppUtils.readMachineGuid()) == null) {
                    throw new IOException("★無法獲取機器代碼");
                }
                machineId = UUID.fromString(machineGuid);
                FileLogger.instance.info("TorrevexSettings", "MachineGuid:" + machineId.toString());
            }

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            stream = new DataOutputStream(buffer);
            // Write order must stay in step with the reads in loadPreferences; new fields go after
            // the last boolean so that older files stay readable.
            stream.writeLong(encodePreferences());
            stream.writeLong(machineId.getMostSignificantBits());
            stream.writeLong(machineId.getLeastSignificantBits());
            stream.writeUTF(themeName);
            stream.writeUTF(fontName);
            stream.writeInt(fontStyle);
            stream.writeBoolean(shiftKeyToMoveSelectedCandidate);
            stream.writeBoolean(shiftViKeysToMoveSelectedCandidate);
            stream.writeBoolean(showModeIcon);
            stream.writeBoolean(shiftIkjlKeysToMoveSelectedCandidate);

            writeFileAtomically(file, buffer.toByteArray());

            FileLogger.instance.info("TorrevexSettings", "Write settings file: " + file.getAbsolutePath());
            FileLogger.instance.info("TorrevexSettings", "UUID: " + machineId.toString());
        } catch (IOException ex) {
            String msg;
            // Same marker rule as in loadPreferences, but here the replacement message also
            // carries ★, so an outer handler that keeps ★ messages shows the file path.
            if (!(msg = ex.getMessage()).contains("★")) {
                msg = "★無法寫入參數檔: " + file.getAbsolutePath();
            }
            FileLogger.instance.error("TorrevexSettings", msg, ex);
            throw new IOException(msg, ex);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    // Loads the SOCKS proxy settings from socks.json, falling back to defaults
    // when the file is missing, unreadable or not a JSON object.
    public final SocksProxySettings loadSocksSettings() {
        File file = this.getSocksFile();
        if (!file.exists()) {
            FileLogger.instance.warning("TorrevexSettings", file.getAbsolutePath() + " does not exist!");
            return new SocksProxySettings();
        } else {
            SocksProxySettings result;
            try (Reader reader = com.google.common.io.Files.newReader(file, StandardCharsets.UTF_8)) {
                JsonElement parsed;
                // Anything other than a JSON object, such as an array or a bare value, takes the
                // else branch and yields defaults; malformed text throws and is handled by the
                // catch.
                if ((parsed = JsonParser.parseReader(reader)) != null && parsed instanceof JsonObject) {
                    JsonObject object = parsed.getAsJsonObject();
                    // Without a useSocksProxy key, any single-letter key marks a
                    // file written with renamed fields; such a file is reset to
                    // defaults.
                    boolean legacyMangled = false;
                    // The scan runs only when useSocksProxy is absent. For example, {"a":true} is
                    // reset to defaults, while {"socksPort":1080} still goes on to Gson.
                    if (!object.has("useSocksProxy")) {
                        for (String key : object.keySet()) {
                            if (key.length() == 1) {
                                legacyMangled = true;
                                break;
                            }
                        }
                    }
                    if (legacyMangled) {
                        StringBuilder warning = new StringBuilder();
                        warning.append(file.getAbsolutePath())
                                .append(" was written by a build that let ProGuard rename SocksProxySettings' fields, so its keys are single letters and cannot be mapped back.")
                                .append(" SOCKS proxy settings have been reset to defaults and must be re-entered; saving them rewrites this file with readable names.");
                        // No exception is raised here: the file is left as it is, and the warning
                        // tells the user that the settings were reset.
                        FileLogger.logTagged("TorrevexSettings", warning.toString());
                        result = new SocksProxySettings();
                    } else {
                        // The date format matches saveSocksSettings, so date fields written there
                        // read back here. Gson maps the already parsed object through a tree
                        // reader instead of reading the file a second time.
                        Gson gson = new GsonBuilder()
                                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX").create();
                        result = object == null ? null
                                : gson.fromJson(new JsonTreeReader(object),
                                        TypeToken.get(SocksProxySettings.class));
                        // A null mapping result is replaced with defaults, so every path out of
                        // this method returns a non-null object.
                        if (result == null) {
                            result = new SocksProxySettings();
                        }
                    }
                } else {
                    FileLogger.logTagged("TorrevexSettings",
                            file.getAbsolutePath() + " is empty or is not a JSON object; using default SOCKS settings.");
                    return new SocksProxySettings();
                }
            } catch (Exception e) {
                // Any failure, including a parse error or an unreadable file, is logged and gives
                // defaults; the file itself is not changed or deleted.
                FileLogger.instance.error("TorrevexSettings", "Failed to load " + file.getAbsolutePath(), e);
                return new SocksProxySettings();
            }
            return result;
        }
    }

    /**
     * A null argument is silently ignored. Write failures are only logged, so a caller cannot tell
     * whether the file was updated.
     */
    public final void saveSocksSettings(SocksProxySettings settings) {
        if (settings != null) {
            File file = this.getSocksFile();
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX").create();

            // Files.newWriter opens the file for writing and truncates it; try-with-resources
            // closes the JsonWriter and, with it, the underlying writer.
            try (JsonWriter writer = gson.newJsonWriter(com.google.common.io.Files.newWriter(file, StandardCharsets.UTF_8))) {
                gson.toJson(settings, SocksProxySettings.class, writer);
            } catch (Exception e) {
                FileLogger.instance.error("TorrevexSettings", "Failed to save " + file.getAbsolutePath(), e);
            }
        }
    }

    /**
     * Sets or clears the JDK's standard SOCKS system properties, so the change applies to
     * connections opened afterwards. The authentication pair is handled on its own, apart from
     * useSocksProxy, so credentials can stay set while the proxy is off.
     */
    public static void applySocksProperties(SocksProxySettings settings) {
        Properties props = System.getProperties();
        if (settings.isUseSocksProxy()) {
            props.put("socksProxyVersion", settings.getSocksVersion());
            props.put("socksProxyHost", settings.getSocksServer());
            props.put("socksProxyPort", settings.getSocksPort());
        } else {
            props.remove("socksProxyVersion");
            props.remove("socksProxyHost");
            props.remove("socksProxyPort");
        }
        if (settings.isEnableSocksAuth()) {
            props.put("java.net.socks.username", settings.getSocksUserName());
            props.put("java.net.socks.password", settings.getSocksPassword());
        } else {
            props.remove("java.net.socks.username");
            props.remove("java.net.socks.password");
        }
    }

    public final boolean isDisableShiftSpace() {
        return disableShiftSpace;
    }

    /**
     * Stored 0-based in two bits and exposed 1-based, giving 1..4; updateSettings subtracts 1 on
     * the way in.
     */
    public final int getKeyboardLayout() {
        return (int) (keyboardLayout + 1L);
    }

    public final String getThemeName() {
        return themeName;
    }

    public final int getDimensionPercentage() {
        return (int) dimensionPercentage;
    }

    public final int getFontSize() {
        return (int) fontSize;
    }

    public final String getFontName() {
        return fontName;
    }

    public final int getFontStyle() {
        return fontStyle;
    }

    public final boolean isShiftKeyToMoveSelectedCandidate() {
        return shiftKeyToMoveSelectedCandidate;
    }

    public final boolean isShiftViKeysToMoveSelectedCandidate() {
        return shiftViKeysToMoveSelectedCandidate;
    }

    public final boolean isShiftIkjlKeysToMoveSelectedCandidate() {
        return shiftIkjlKeysToMoveSelectedCandidate;
    }

    public final int getCandidateLines() {
        return (int) candidateLines;
    }

    public final ShiftKey getModeSwitchingKey() {
        return modeSwitchingKey;
    }

    public final RememberMode getRememberMode() {
        return rememberMode;
    }

    /**
     * These defaults apply until loadPreferences decodes a preference word or updateSettings
     * replaces them.
     */
    private ShiftKey modeSwitchingKey = ShiftKey.SHIFT;
    private RememberMode rememberMode = RememberMode.REMEMBER_SHARED;

    /**
     * Applies every argument to the fields and then saves at once. Only dimensionPercentage is
     * clamped here (to 30..99, the same range used by loadPreferences); font size is stored
     * unchecked, and a value outside 6..96 becomes 18 on the next load.
     */
    public final void updateSettings(
            String newThemeName,
            int newDimensionPercentage,
            String newFontName,
            int newFontSize,
            int newFontStyle,
            int candidateLines,
            int keyboardLayout,
            boolean newShiftKeyToMoveSelectedCandidate,
            boolean newShiftViKeysToMoveSelectedCandidate,
            boolean newShiftIkjlKeysToMoveSelectedCandidate,
            boolean newOutputFullShapePunctuation,
            boolean newInputInFullForm,
            boolean showCandidates,
            ShiftKey newModeSwitchingKey,
            boolean disableShiftSpace,
            RememberMode newRememberMode) {
        themeName = newThemeName;
        if (newDimensionPercentage < 30) {
            newDimensionPercentage = 30;
        } else if (newDimensionPercentage > 99) {
            newDimensionPercentage = 99;
        }
        dimensionPercentage = newDimensionPercentage;
        fontName = newFontName;
        fontSize = newFontSize;
        fontStyle = newFontStyle;
        this.candidateLines = candidateLines;
        shiftKeyToMoveSelectedCandidate = newShiftKeyToMoveSelectedCandidate;
        shiftViKeysToMoveSelectedCandidate = newShiftViKeysToMoveSelectedCandidate;
        shiftIkjlKeysToMoveSelectedCandidate = newShiftIkjlKeysToMoveSelectedCandidate;
        outputFullShapePunctuation = newOutputFullShapePunctuation;
        inputInFullForm = newInputInFullForm;
        this.showCandidates = showCandidates;
        // showModeIcon is always forced to true here, whatever its previous value was.
        showModeIcon = true;
        modeSwitchingKey = newModeSwitchingKey;
        this.disableShiftSpace = disableShiftSpace;
        rememberMode = newRememberMode;

        // Converts the 1-based layout number from the caller into the 0-based value that
        // encodePreferences stores.
        this.keyboardLayout = keyboardLayout - 1;
        // A failed save is swallowed, so the new values stay in memory even when the file was not
        // written.
        try {
            this.savePreferences();
        } catch (IOException ignored) {
        }
    }

    /**
     * Triggers a full load when the id is still unknown. After a machine mismatch, loadPreferences
     * sets the id and then throws, so this call throws too.
     */
    public final UUID getMachineId() throws IOException {
        if (machineId == null) {
            this.loadPreferences();
        }
        return machineId;
    }

    /**
     * The origin is computed on the first call and cached in epochMillis. Integer division rounds
     * toward zero, so 90 seconds after the origin counts as 1 minute and 119 seconds still counts
     * as 1.
     */
    private static int minutesSinceEpoch(Date date) {
        if (epochMillis == 0L) {
            Calendar zero = Calendar.getInstance(Locale.TAIWAN);
            zero.set(2016, 0, 1, 0, 0, 0);
            epochMillis = zero.getTimeInMillis();
        }
        return (int) ((date.getTime() - epochMillis) / 1000L / 60L);
    }

    /**
     * Only the field changes here; nothing is written until saveLicense writes the file.
     */
    private void updateLicenseDate(Date date) {
        int max = minutesSinceEpoch(date);
        if (licenseDate != max) {
            licenseDate = max;
        }
    }

    public final String getUserName() {
        return userName;
    }

    public final String getRemainingTrialMinutes() {
        int diff;
        // Trial time counts from licenseDate. At exactly trialMinutes elapsed the trial is not yet
        // expired, and the method returns an empty string, since all three parts are zero.
        boolean expired = (diff = minutesSinceEpoch(new Date()) - licenseDate) > trialMinutes;
        if (!expired) {
            // Worked example: 100 minutes elapsed gives remain 40220, totalHours 670, 27 days, 22
            // hours (670 - 648) and 20 minutes (40220 % 60), so the text shows 27 天, 22 小時 and 20
            // 分.
            int remain = trialMinutes - diff;
            int totalHours = remain / 60;
            int days = totalHours / 24;
            int hours = totalHours % 24;
            int minutes = remain % 60;
            String msg = "";
            if (days != 0) {
                msg = msg + days + " 天 ";
            }

            if (hours != 0) {
                msg = msg + hours + " 小時 ";
            }

            if (minutes != 0) {
                msg = msg + minutes + " 分";
            }

            return msg;
        } else {
            return null;
        }
    }

    /**
     * Hashes the string's default-charset bytes with MD5 (16 bytes) and SHA-1 (20 bytes). It then
     * folds the combined buffer into a short hex string, which serves as the license key for type
     * 3 and is compared by hasValidLicense2.
     */
    private static String digestHex(String digest) {
        try {
            String hexResult = "";

            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(digest.getBytes());
            byte[] digestBytes = md.digest();

            MessageDigest sha = MessageDigest.getInstance("SHA");
            sha.update(digest.getBytes());
            byte[] shaBytes = sha.digest();

            // The buffer has 20 entries. Indexes 0..15 hold the sum of the signed MD5 and SHA-1
            // bytes, and 16..19 hold only SHA-1 bytes.
            int[] combined = new int[Math.max(digestBytes.length, shaBytes.length)];

            // Combine both digests into a single buffer.
            for (int i = 0; i < combined.length; i++) {
                if (i < digestBytes.length) {
                    combined[i] += digestBytes[i];
                }

                if (i < shaBytes.length) {
                    combined[i] += shaBytes[i];
                }
            }

            // Fold the buffer into a compact hex representation.
            for (int i = 0; i < combined.length / 2; i++) {
                // Addition binds tighter than &, so each pair sum is reduced to 0..255. Entry i
                // pairs with entry 19 - i, and only the first 10 entries are kept.
                combined[i] = combined[i] + combined[combined.length - 1 - i] & 255;
                // A low nibble above 9 is lowered by 6; for example 0x3C (60) becomes 0x36 (54). A
                // value of 160 or more is lowered by 96, so 0xA5 (165) becomes 0x45 (69).
                if (combined[i] % 16 > 9) {
                    combined[i] -= 6;
                }

                if (combined[i] >= 160) {
                    combined[i] -= 96;
                }
            }

            for (int i = 0; i < combined.length / 2; i++) {
                // toHexString does not pad, so values below 16 print as a single digit, and the
                // result has 10 to 20 characters.
                hexResult = hexResult + Integer.toHexString(combined[i] & 255);
            }

            return hexResult;
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
            // Without one of the algorithms, the input itself is returned in place of a hash.
            return digest;
        }
    }

    /**
     * Runs the same digest and fold as digestHex, then returns six selected characters of the hex
     * string instead of the whole string; it returns null when an algorithm is missing.
     */
    public static String shortHash(String digest) {
        try {
            String hexResult = "";

            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(digest.getBytes());
            byte[] digestBytes = md.digest();

            MessageDigest sha = MessageDigest.getInstance("SHA");
            sha.update(digest.getBytes());
            byte[] shaBytes = sha.digest();

            int[] combined = new int[Math.max(digestBytes.length, shaBytes.length)];

            for (int i = 0; i < combined.length; i++) {
                if (i < digestBytes.length) {
                    combined[i] += digestBytes[i];
                }

                if (i < shaBytes.length) {
                    combined[i] += shaBytes[i];
                }
            }

            for (int i = 0; i < combined.length / 2; i++) {
                combined[i] = combined[i] + combined[combined.length - 1 - i] & 255;
                if (combined[i] % 16 > 9) {
                    combined[i] -= 6;
                }

                if (combined[i] >= 160) {
                    combined[i] -= 96;
                }
            }

            for (int i = 0; i < combined.length / 2; i++) {
                hexResult = hexResult + Integer.toHexString(combined[i] & 255);
            }

            // The selected positions are 9, 11, 5, 7, 3 and 1. Because some values print as one
            // digit, which folded value lands at each position varies from input to input.
            return "" + hexResult.charAt(9) + hexResult.charAt(11) + hexResult.charAt(5) + hexResult.charAt(7) + hexResult.charAt(3)
                    + hexResult.charAt(1);
        } catch (NoSuchAlgorithmException ex) {
            return null;
        }
    }

    /**
     * Transforms each UTF-16 code unit separately through encodeChar, so the output has exactly as
     * many chars as the input.
     */
    private String encodeText(String input) {
        this.scratchBuilder.setLength(0);
        char[] chars;
        int len = (chars = input.toCharArray()).length;

        for (int i = 0; i < len; i++) {
            char c;
            this.scratchBuilder.append(this.encodeChar(c = chars[i]));
        }

        return this.scratchBuilder.toString();
    }

    /**
     * Inverse of encodeText, applied to the name read back from license.dat.
     */
    private String decodeText(String input) {
        this.scratchBuilder.setLength(0);
        int len = input.length();
        for (int i = 0; i < len; i++) {
            char c;
            this.scratchBuilder.append(this.decodeChar(c = input.charAt(i)));
        }

        return this.scratchBuilder.toString();
    }

    private char encodeChar(char c) {
        try {
            byte[] bytes;
            // The two UTF-16BE bytes rebuild the char's 16-bit code unit. The code subtracts 9876
            // and then XORs with 12321, and charFromCode keeps the low 16 bits. Example: 10000 -
            // 9876 = 124, and 124 ^ 12321 = 12381.
            int code = (((bytes = String.valueOf(c).getBytes("UTF-16BE"))[0] & 255) << 8) + (bytes[1] & 255);
            code = (code - 9876) ^ 12321;
            return charFromCode(code);
        } catch (UnsupportedEncodingException ex) {
            return '?';
        }
    }

    private char decodeChar(char c) {
        try {
            byte[] bytes;
            int code = (bytes = String.valueOf(c).getBytes("UTF-16BE"))[0] & 255;
            int code2;
            // Reverses encodeChar by XOR first and addition second. Example: 12381 ^ 12321 = 124,
            // and 124 + 9876 = 10000.
            code = ((code2 = code << 8 | bytes[1] & 255) ^ 12321) + 9876;
            return charFromCode(code);
        } catch (UnsupportedEncodingException ex) {
            return '?';
        }
    }

    private static char charFromCode(int code) {
        try {
            // Keeps only the low 16 bits of the code, high byte first, so negative or oversized
            // intermediate values wrap into one char.
            return new String(new byte[] { (byte) (code >> 8 & 255), (byte) code }, "UTF-16BE").charAt(0);
        } catch (UnsupportedEncodingException ex) {
            return '?';
        }
    }

    /**
     * When license.dat is missing, a type-0 license stamped with the given date is written and 0
     * is returned. Otherwise the stored type is returned, or 0 if the file cannot be read.
     */
    public final int checkLicenseFile(String userName, Date date) {
        File file;
        if (!(file = AppUtils.getMigratedFile("license.dat")).exists()) {
            this.saveLicense(userName, date, 0);
            return 0;
        } else {
            try {
                this.loadLicense();
                return licenseType;
            } catch (IOException ignored) {
                return 0;
            }
        }
    }

    public final void saveLicense(String userName, Date date, int licenseType) {
        this.userName = userName;
        // With no date, the stored date is kept by reloading the file, or reset to 0 if it is
        // unreadable. That reload also replaces the userName, licenseFlags and licenseType fields
        // with the stored values, although the file is then written with the parameter name.
        if (date == null) {
            try {
                this.loadLicense();
            } catch (IOException e) {
                licenseDate = 0;
            }
        } else {
            this.updateLicenseDate(date);
        }

        DataOutputStream stream = null;

        try {
            File file;
            String encodedText;
            String key;
            UUID machine;
            file = AppUtils.getMigratedFile("license.dat");
            // getMachineId may load preferences.dat; if that throws, the catch below logs it and
            // nothing is written.
            machine = this.getMachineId();
            if (licenseType == 3) {
                key = digestHex(machine.toString());
            } else {
                key = "X";
            }
            encodedText = this.encodeText(userName);

            stream = new DataOutputStream(new FileOutputStream(file));

            // Field order must match loadLicense and hasValidLicense2: key, transformed name,
            // date, flags, type byte.
            stream.writeUTF(key);
            stream.writeUTF(encodedText);
            stream.writeInt(licenseDate);
            stream.writeInt(licenseFlags);
            stream.writeByte(licenseType);
            // The type field is updated only after every write succeeds, so a failed write leaves
            // the old type in memory.
            this.licenseType = licenseType;
            FileLogger.instance.info("TorrevexSettings", "OK to write license file: " + file.getAbsolutePath());
        } catch (IOException e) {
            FileLogger.instance.error("TorrevexSettings", "Failed to write license file", e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }

        }

    }

    public final void loadLicense() throws IOException {
        DataInputStream stream = null;

        try {
            File file = AppUtils.getMigratedFile("license.dat");
            stream = new DataInputStream(new FileInputStream(file));
            // The key is read only to move past it; this method does not check it against the
            // machine.
            String key = stream.readUTF();
            userName = this.decodeText(stream.readUTF());
            licenseDate = stream.readInt();
            licenseFlags = stream.readInt();
            // readByte is signed, and the value goes straight into the int field.
            licenseType = stream.readByte();
        } catch (IOException e) {
            FileLogger.instance.error("TorrevexSettings", "Failed to loadDataFromLicenseFile()", e);
            throw e;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }

        }

    }

    public final int getLicenseType() {
        return licenseType;
    }

    /**
     * Removes the license from both the root directory and the migrated location, since either one
     * may hold a copy.
     */
    public final void deleteLicenseFiles() {
        new File(getRootDir(), "license.dat").delete();
        AppUtils.getMigratedFile("license.dat").delete();
    }

    public final boolean hasValidLicense2() {
        DataInputStream stream = null;

        boolean valid;
        try {
            File file;
            // The expected key comes from the current machine id. Because digestHex returns
            // lowercase hex, a license saved with a type other than 3 (key "X") makes this method
            // return false.
            String expectedKey = digestHex(getMachineId().toString());
            if (!(file = AppUtils.getMigratedFile("license.dat")).exists()) {
                return false;
            }

            stream = new DataInputStream(new FileInputStream(file));
            String key = stream.readUTF();
            // The stored fields are copied into memory even when the key does not match, so a
            // false result still updates userName, licenseDate, licenseFlags and licenseType.
            userName = decodeText(stream.readUTF());
            licenseDate = stream.readInt();
            licenseFlags = stream.readInt();
            licenseType = stream.readByte();
            valid = key.equals(expectedKey);
        } catch (Exception e) {
            // Any failure, including a missing machine id or a short file, gives false instead of
            // an exception.
            FileLogger.instance.error("TorrevexSettings", "Failed to check hasValidLicense()", e);
            return false;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }

        }

        return valid;
    }

    // --- DictionaryConfig: the same preference bits the server reads through TorrevexSettings ---

    @Override
    public boolean isShowSuggestions() {
        // Backed by the same showCandidates bit that updateSettings sets.
        return showCandidates;
    }

    @Override
    public int getStartAssociationLen() {
        return (int) startAssociationLen;
    }

    /**
     * Has no effect for this configuration.
     */
    @Override
    public void snapTimeGridWhenFinishInput() {
    }

    /**
     * Returns 1 when traditionalChinese is set and 2 otherwise; the preference word stores the
     * choice as bit 1.
     */
    @Override
    public int getTraditionalSimplified() {
        return traditionalChinese ? 1 : 2;
    }

    /**
     * Always false here; no field stores this option.
     */
    @Override
    public boolean isProximityCorrection() {
        return false;
    }

    @Override
    public boolean isProximityCorrectionEnabled() {
        return false;
    }

    @Override
    public boolean isOutputFullShapePunctuation() {
        return outputFullShapePunctuation;
    }

    /**
     * Always false; no stored field controls this.
     */
    @Override
    public boolean isFixedNumberRow() {
        return false;
    }

    @Override
    public boolean isInputInFullForm() {
        return inputInFullForm;
    }

    /**
     * Delegates to getKeyboardLayout, so the value is 1-based (1..4).
     */
    @Override
    public int getHardKeyboardLayout() {
        return getKeyboardLayout();
    }
}
