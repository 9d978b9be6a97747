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

public class SettingsManager implements DictionaryConfig {
    private static SettingsManager instance;
    private static long zeroValue = 0L;

    // Layout of the 64-bit preferences word stored at the start of the
    // settings file. Each preference is packed with a shift/mask pair:
    //
    //   bit 0          : keepInputState
    //   bit 1          : chineseOutput
    //   bit 2          : showCandidates
    //   bit 3          : simplifiedInput
    //   bits 4-5       : candidateCount - 3
    //   bits 6-7       : candidateGroup
    //   bits 8-15      : fontSize
    //   bits 16-18     : selectKeyMode
    //   bits 19-25     : keyboardOpacity
    //   bit 26         : keyHints (0 = on, 1 = off)
    //   bit 27         : autoLearn
    //   bits 28-31     : inputMode (ShiftKey code)
    //   bit 32         : punctuationEnabled
    //   bits 33-34     : rememberMode (RememberMode code)
    private static long keepInputMask = 1L;
    private static long chineseOutputShift = 1L;
    private static long chineseOutputMask = 1L;
    private static long showCandidatesShift = 2L;
    private static long showCandidatesMask = 1L;
    private static long simplifiedInputShift = 3L;
    private static long simplifiedInputMask = 1L;
    private static long candidateCountShift = 4L;
    private static long candidateCountMask = 3L;
    private static long candidateGroupShift = 6L;
    private static long candidateGroupMask = 3L;
    private static long fontSizeShift = 8L;
    private static long fontSizeMask = 255L;
    private static long selectKeyShift = 16L;
    private static long selectKeyMask = 7L;
    private static long opacityShift = 19L;
    private static long opacityMask = 127L;
    private static long keyHintsShift = 26L;
    private static long keyHintsMask = 1L;
    private static long autoLearnShift = 27L;
    private static long autoLearnMask = 1L;
    private static long inputModeShift = 28L;
    private static long inputModeMask = 15L;
    private static long punctuationShift = 32L;
    private static long punctuationMask = 1L;
    private static long rememberShift = 33L;
    private static long rememberMask = 3L;

    // License timestamps are expressed as minutes since a fixed origin.
    private static long epochMillis = 0L;
    private static int trialMinutes = 30240 * 4 / 3;

    public static boolean portableMode = false;

    private String rootDir;
    private String versionDir;
    private File preferencesFile;
    private File socksFile;
    private boolean keepInputState = false;
    private boolean showCandidates;
    private boolean chineseOutput = true;
    private boolean simplifiedInput = false;
    private boolean punctuationEnabled = false;
    private long candidateCount = 4L;
    private long candidateGroup = 0L;
    private long fontSize = 18L;
    private long selectKeyMode = 2L;
    private String fontName = "微軟藍";
    private String fontNameAlt = "微軟正黑體";
    private int layoutIndex = 0;
    private boolean useSymbols = false;
    private boolean useFullWidth = true;
    private boolean firstRun = true;
    private boolean showHelp = false;
    private long keyboardOpacity = 50L;
    private boolean autoLearn;
    private boolean keyHints = true;
    private int licenseType = 0;
    private UUID machineId;
    private String userName;
    private int licenseDate;
    private int licenseFlags;
    private StringBuilder scratchBuilder = new StringBuilder();

    public static SettingsManager getInstance() {
        if (instance == null) {
            instance = new SettingsManager();
        }
        return instance;
    }

    private SettingsManager() {
    }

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

    private long encodePreferences() {
        return (keepInputState ? keepInputMask : 0L)
                | (chineseOutput ? chineseOutputMask : 0L) << (int) chineseOutputShift
                | (showCandidates ? showCandidatesMask : 0L) << (int) showCandidatesShift
                | (simplifiedInput ? simplifiedInputMask : 0L) << (int) simplifiedInputShift
                | (candidateCount - 3L) << (int) candidateCountShift
                | (candidateGroup & candidateGroupMask) << (int) candidateGroupShift
                | (fontSize & fontSizeMask) << (int) fontSizeShift
                | (selectKeyMode & selectKeyMask) << (int) selectKeyShift
                | (keyboardOpacity & opacityMask) << (int) opacityShift
                | (keyHints ? 0L : keyHintsMask) << (int) keyHintsShift
                | (autoLearn ? autoLearnMask : 0L) << (int) autoLearnShift
                | (inputMode.getCode() & inputModeMask) << (int) inputModeShift
                | (punctuationEnabled ? punctuationMask : 0L) << (int) punctuationShift
                | (rememberMode.getCode() & rememberMask) << (int) rememberShift;
    }

    private void detectInstallPaths() {
        try {
            versionDir = new File(SettingsManager.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
            rootDir = new File(versionDir).getParent();
        } catch (Exception e) {
            FileLogger.instance.error("TorrevexSettings", "Cannot set class path.", e);
        }
    }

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
        if (!(file = getPreferencesFile()).exists()) {
            FileLogger.instance.warning("TorrevexSettings", file.getAbsolutePath() + " does not exist!");
            savePreferences();
            return encodePreferences();
        } else {
            boolean corrupt = false;
            DataInputStream stream = null;

            long packed;
            try {
                long prefs;
                prefs = packed = (stream = new DataInputStream(new FileInputStream(file))).readLong();
                long mostBits = stream.readLong();
                long leastBits = stream.readLong();

                // An all-zero machine id leaves the preference fields unchanged.
                boolean isZero = mostBits == 0L && leastBits == 0L;
                if (isZero) {
                    // Keep the in-memory fields at their current values.
                } else {
                    keepInputState = (prefs & keepInputMask) != 0L;
                    chineseOutput = (prefs >>> (int) chineseOutputShift & chineseOutputMask) != 0L;
                    showCandidates = (prefs >>> (int) showCandidatesShift & showCandidatesMask) != 0L;
                    simplifiedInput = (prefs >>> (int) simplifiedInputShift & simplifiedInputMask) != 0L;
                    candidateCount = (prefs >>> (int) candidateCountShift & candidateCountMask) + 3L;
                    candidateGroup = prefs >>> (int) candidateGroupShift & candidateGroupMask;
                    fontSize = prefs >>> (int) fontSizeShift & fontSizeMask;
                    if (fontSize < 6L || fontSize > 96L) {
                        fontSize = 18L;
                    }

                    selectKeyMode = prefs >>> (int) selectKeyShift & selectKeyMask;
                    keyboardOpacity = prefs >>> (int) opacityShift & opacityMask;
                    if (keyboardOpacity < 30L) {
                        keyboardOpacity = 30L;
                    } else if (keyboardOpacity > 99L) {
                        keyboardOpacity = 99L;
                    }

                    keyHints = (prefs >>> (int) keyHintsShift & keyHintsMask) == 0L;
                    autoLearn = (prefs >>> (int) autoLearnShift & autoLearnMask) != 0L;
                    inputMode = ShiftKey.fromCode((int) (prefs >>> (int) inputModeShift & inputModeMask));
                    punctuationEnabled = (prefs >>> (int) punctuationShift & punctuationMask) != 0L;
                    rememberMode = RememberMode.fromCode((int) (prefs >>> (int) rememberShift & rememberMask));
                }

                machineId = new UUID(mostBits, leastBits);
                String machineGuid;
                if ((machineGuid = AppUtils.readMachineGuid()) == null) {
                    throw new IOException("★無法獲取機器代碼");
                }

                UUID expectedId = UUID.fromString(machineGuid);
                if (!machineId.equals(expectedId)) {
                    corrupt = true;
                    deleteLicenseFiles();
                    new File(this.getRootDir(), "StoredCredential").delete();
                    AppUtils.getMigratedFile("StoredCredential").delete();
                    machineId = expectedId;
                    throw new IOException("★機器代碼不符");
                }

                fontName = stream.readUTF();
                fontNameAlt = stream.readUTF();

                if (stream.available() > 0) {
                    layoutIndex = stream.readInt();
                }
                if (stream.available() > 0) {
                    useSymbols = stream.readBoolean();
                }
                if (stream.available() > 0) {
                    useFullWidth = stream.readBoolean();
                }
                if (stream.available() > 0) {
                    firstRun = stream.readBoolean();
                }
                if (stream.available() > 0) {
                    showHelp = stream.readBoolean();
                }

                FileLogger.instance.info("TorrevexSettings", "Read settings from: " + file.getAbsolutePath());
                FileLogger.instance.info("TorrevexSettings", "UUID: " + machineId.toString());
            } catch (IOException ex) {
                FileLogger.instance.warning("TorrevexSettings", "Failed to read .preferences");
                corrupt = true;
                String msg;
                if ((msg = ex.getMessage()) != null && msg.contains("★")) {
                    msg = msg;
                } else {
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
                if (corrupt) {
                    file.delete();
                }
            }

            return packed;
        }
    }

    /**
     * Writes the data through a temporary file and an atomic move, falling back
     * to an in-place write when that fails.
     */
    private static void writeFileAtomically(File target, byte[] data) throws IOException {
        File tmp = null;
        try {
            tmp = File.createTempFile("preferences", ".tmp", target.getParentFile());
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(data);
                out.getFD().sync();
            }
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
        File file = getPreferencesFile();
        DataOutputStream stream = null;
        try {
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
            stream.writeLong(encodePreferences());
            stream.writeLong(machineId.getMostSignificantBits());
            stream.writeLong(machineId.getLeastSignificantBits());
            stream.writeUTF(fontName);
            stream.writeUTF(fontNameAlt);
            stream.writeInt(layoutIndex);
            stream.writeBoolean(useSymbols);
            stream.writeBoolean(useFullWidth);
            stream.writeBoolean(firstRun);
            stream.writeBoolean(showHelp);

            writeFileAtomically(file, buffer.toByteArray());

            FileLogger.instance.info("TorrevexSettings", "Write settings file: " + file.getAbsolutePath());
            FileLogger.instance.info("TorrevexSettings", "UUID: " + machineId.toString());
        } catch (IOException ex) {
            String msg;
            if ((msg = ex.getMessage()).contains("★")) {
                msg = msg;
            } else {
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
                if ((parsed = JsonParser.parseReader(reader)) != null && parsed instanceof JsonObject) {
                    JsonObject object = parsed.getAsJsonObject();
                    // Without a useSocksProxy key, any single-letter key marks a
                    // file written with renamed fields; such a file is reset to
                    // defaults.
                    boolean legacyMangled = false;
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
                        FileLogger.logTagged("TorrevexSettings", warning.toString());
                        result = new SocksProxySettings();
                    } else {
                        Gson gson = new GsonBuilder()
                                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX").create();
                        result = object == null ? null
                                : gson.fromJson(new JsonTreeReader(object),
                                        TypeToken.get(SocksProxySettings.class));
                        if (result == null) {
                            result = new SocksProxySettings();
                        }
                    }
                } else {
                    FileLogger.logTagged("TorrevexSettings",
                            file.getAbsolutePath() + " is empty or is not a JSON object; using default SOCKS settings.");
                    result = new SocksProxySettings();
                    return result;
                }
            } catch (Exception e) {
                FileLogger.instance.error("TorrevexSettings", "Failed to load " + file.getAbsolutePath(), e);
                return new SocksProxySettings();
            }
            return result;
        }
    }

    public final void saveSocksSettings(SocksProxySettings settings) {
        if (settings != null) {
            File file = this.getSocksFile();
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX").create();

            try (JsonWriter writer = gson.newJsonWriter(com.google.common.io.Files.newWriter(file, StandardCharsets.UTF_8))) {
                gson.toJson(settings, SocksProxySettings.class, writer);
            } catch (Exception e) {
                FileLogger.instance.error("TorrevexSettings", "Failed to save " + file.getAbsolutePath(), e);
            }
        }
    }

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

    public final boolean isPunctuationEnabled() {
        return punctuationEnabled;
    }

    public final int getCandidateGroup() {
        boolean ul = this.pendingSave;
        return (int) (candidateGroup + 1L);
    }

    public final String getFontName() {
        return fontName;
    }

    public final int getKeyboardOpacity() {
        return (int) keyboardOpacity;
    }

    public final int getFontSize() {
        return (int) fontSize;
    }

    public final String getFontNameAlt() {
        return fontNameAlt;
    }

    public final int getLayoutIndex() {
        return layoutIndex;
    }

    public final boolean isUseSymbols() {
        return useSymbols;
    }

    public final boolean isUseFullWidth() {
        return useFullWidth;
    }

    public final boolean isShowHelp() {
        return showHelp;
    }

    public final boolean isKeyHints() {
        return keyHints;
    }

    public final boolean isAutoLearn() {
        boolean ul = this.pendingSave;
        if (autoLearn) {
            return true;
        } else {
            return false;
        }
    }

    public final int getSelectKeyMode() {
        return (int) selectKeyMode;
    }

    public final ShiftKey getInputMode() {
        return inputMode;
    }

    public final RememberMode getRememberMode() {
        return rememberMode;
    }

    private boolean pendingSave = false;
    private ShiftKey inputMode = ShiftKey.SHIFT;
    private RememberMode rememberMode = RememberMode.REMEMBER_SHARED;

    public final void updateSettings(
            String newFontName,
            int newOpacityPercent,
            String newFontNameAlt,
            int newFontSize,
            int newLayoutIndex,
            int selectKeyMode,
            int candidateGroup,
            boolean newUseSymbols,
            boolean newUseFullWidth,
            boolean newShowHelp,
            boolean newKeyHints,
            boolean newAutoLearn,
            boolean showCandidates,
            ShiftKey newInputMode,
            boolean punctuationEnabled,
            RememberMode newRememberMode) {
        fontName = newFontName;
        if (newOpacityPercent < 30) {
            newOpacityPercent = 30;
        } else if (newOpacityPercent > 99) {
            newOpacityPercent = 99;
        }
        keyboardOpacity = newOpacityPercent;
        fontNameAlt = newFontNameAlt;
        fontSize = newFontSize;
        layoutIndex = newLayoutIndex;
        this.selectKeyMode = selectKeyMode;
        useSymbols = newUseSymbols;
        useFullWidth = newUseFullWidth;
        showHelp = newShowHelp;
        keyHints = newKeyHints;
        autoLearn = newAutoLearn;
        this.showCandidates = showCandidates;
        firstRun = true;
        inputMode = newInputMode;
        this.punctuationEnabled = punctuationEnabled;
        rememberMode = newRememberMode;

        this.candidateGroup = candidateGroup - 1;
        try {
            this.savePreferences();
        } catch (IOException ignored) {
        }
    }

    public final UUID getMachineId() throws IOException {
        if (machineId == null) {
            this.loadPreferences();
        }
        return machineId;
    }

    private static int minutesSinceEpoch(Date date) {
        if (epochMillis == 0L) {
            Calendar zero = Calendar.getInstance(Locale.TAIWAN);
            zero.set(2016, 0, 1, 0, 0, 0);
            epochMillis = zero.getTimeInMillis();
        }
        return (int) ((date.getTime() - epochMillis) / 1000L / 60L);
    }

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
        boolean expired = (diff = minutesSinceEpoch(new Date()) - licenseDate) > trialMinutes;
        if (!expired) {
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

    private static String digestHex(String digest) {
        try {
            String hexResult = "";

            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(digest.getBytes());
            byte[] digestBytes = md.digest();

            MessageDigest sha = MessageDigest.getInstance("SHA");
            sha.update(digest.getBytes());
            byte[] shaBytes = sha.digest();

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

            return hexResult;
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
            return digest;
        }
    }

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

            return "" + hexResult.charAt(9) + hexResult.charAt(11) + hexResult.charAt(5) + hexResult.charAt(7) + hexResult.charAt(3)
                    + hexResult.charAt(1);
        } catch (NoSuchAlgorithmException ex) {
            return null;
        }
    }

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
            code = ((code2 = code << 8 | bytes[1] & 255) ^ 12321) + 9876;
            return charFromCode(code);
        } catch (UnsupportedEncodingException ex) {
            return '?';
        }
    }

    private static char charFromCode(int code) {
        try {
            return new String(new byte[] { (byte) (code >> 8 & 255), (byte) code }, "UTF-16BE").charAt(0);
        } catch (UnsupportedEncodingException ex) {
            return '?';
        }
    }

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
            machine = this.getMachineId();
            if (licenseType == 3) {
                key = digestHex(machine.toString());
            } else {
                key = "X";
            }
            encodedText = this.encodeText(userName);

            stream = new DataOutputStream(new FileOutputStream(file));

            stream.writeUTF(key);
            stream.writeUTF(encodedText);
            stream.writeInt(licenseDate);
            stream.writeInt(licenseFlags);
            stream.writeByte(licenseType);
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
            String key = stream.readUTF();
            userName = this.decodeText(stream.readUTF());
            licenseDate = stream.readInt();
            licenseFlags = stream.readInt();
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

    public final void deleteLicenseFiles() {
        new File(getRootDir(), "license.dat").delete();
        AppUtils.getMigratedFile("license.dat").delete();
    }

    public final boolean hasValidLicense2() {
        DataInputStream stream = null;

        boolean valid;
        try {
            File file;
            String expectedKey = digestHex(getMachineId().toString());
            if (!(file = AppUtils.getMigratedFile("license.dat")).exists()) {
                return false;
            }

            stream = new DataInputStream(new FileInputStream(file));
            String key = stream.readUTF();
            userName = decodeText(stream.readUTF());
            licenseDate = stream.readInt();
            licenseFlags = stream.readInt();
            licenseType = stream.readByte();
            valid = key.equals(expectedKey);
        } catch (Exception e) {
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
        return showCandidates;
    }

    @Override
    public int getStartAssociationLen() {
        return (int) candidateCount;
    }

    @Override
    public void snapTimeGridWhenFinishInput() {
    }

    @Override
    public int getTraditionalSimplified() {
        return chineseOutput ? 1 : 2;
    }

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
        return keyHints;
    }

    @Override
    public boolean isFixedNumberRow() {
        return false;
    }

    @Override
    public boolean isInputInFullForm() {
        return autoLearn;
    }

    @Override
    public int getHardKeyboardLayout() {
        return getCandidateGroup();
    }
}
