/*
 * Keeps one process-wide store of input-method preferences and license data. Preferences are
 * packed into a 64-bit word by getSettingsValue and unpacked by setSettingsValue. That word is
 * written, together with the machine UUID and several trailing fields, to a preferences file;
 * loadSettingsValueFromFile reads it back and deletes the file when it is unreadable or belongs to
 * another machine. Most setters change one field and then rewrite the whole file. License data
 * sits in a separate file that holds a hash-derived fingerprint, a character-transformed email,
 * two minute stamps and a state byte, and trial expiry is computed from those minute stamps.
 */
package tw.torrevex.windows;

import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import tw.torrevex.dictionary.DictionaryConfig;
import tw.torrevex.winsrv.ServerEnv;

/**
 * Also serves as the DictionaryConfig for the dictionary code. Several interface methods return
 * fixed values, and keyFromSoftKeyboard overrides the layout answers.
 */
public class TorrevexSettings implements DictionaryConfig  {
	private static final String TAG = "TorrevexSettings";
	public static final String VERSION = "2.3.0";
	private static final String PREFERENCE_FILE = "preferences.dat";
	private static final String LICENSE_FILE = "license.dat";

	/**
	 * Created lazily by getInstance with no locking.
	 */
	private static TorrevexSettings instance;

	// 單雙位元
	private static long BIT_INITIAL_CHINESE_ENGLISH_MODE = 0;
	/**
	 * Each BIT_ constant is a shift into the packed settings word, and each MASK_ is that field's
	 * width once shifted down. The fields sit at bits 0, 1, 2, 3, 4-5, 6-7, 8-15, 16-18, 19-25,
	 * 26, 27, 28-31, 32 and 33-34, with no overlap. The masks are long, so shifts of 32 and above
	 * keep their bits.
	 */
	private static long MASK_INITIAL_CHINESE_ENGLISH_MODE = 0x01;

	// 單雙位元
	private static long BIT_TRADITIONAL_SIMPLIFIED_CHINESE = 1;
	private static long MASK_TRADITIONAL_SIMPLIFIED_CHINESE = 0x01;

	// 單雙位元
	private static long BIT_SHOW_SUGGESTIONS = 2;
	private static long MASK_SHOW_SUGGESTIONS = 0x01;

	// 單雙位元
	private static long BIT_HALF_FULL_SHAPE = 3;
	private static long MASK_HALF_FULL_SHAPE = 0x01;

	// 存放聯想詞長度減 3
	private static long BIT_START_ASSOCIATION_LEN = 4;
	/**
	 * Two bits hold values 3 to 6 as 0 to 3. getSettingsValue subtracts 3 without masking, so a
	 * length outside 3 to 6 would spill into the keyboard-layout bits.
	 */
	private static long MASK_START_ASSOCIATION_LEN = 0x03;

	// 0 標準鍵盤, 1 倚天41鍵, 2 倚天26鍵, 3 許氏鍵盤
	private static long BIT_KEYBOARD_LAYOUT = 6;
	private static long MASK_KEYBOARD_LAYOUT = 0x03;

	private static long BIT_FONT_SIZE = 8;
	/**
	 * Eight bits allow 0 to 255. setSettingsValue replaces anything outside
	 * MIN_FONT_SIZE..MAX_FONT_SIZE with DEFAULT_FONT_SIZE.
	 */
	private static long MASK_FONT_SIZE = 0xff;

	private static long BIT_CANDIDATE_LINES = 16;
	private static long MASK_CANDIDATE_LINES = 0x07;

	private static long BIT_DIMENSION_PERCENTAGE = 19;
	/**
	 * Seven bits allow 0 to 127. The stored value is clamped to 30..99 both when loading and in
	 * updateSettingValues.
	 */
	private static long MASK_DIMENSION_PERCENTAGE = 0x7f;

	private static long BIT_OUTPUT_FULL_SHAPE_PUNCTUATION = 26;
	/**
	 * This bit is stored inverted: 1 means the option is off. An all-zero settings word therefore
	 * decodes to outputFullShapePunctuation = true, which matches the field's default.
	 */
	private static long MASK_OUTPUT_FULL_SHAPE_PUNCTUATION = 1;

	private static long BIT_INPUT_IN_FULL_FORM = 27;
	private static long MASK_INPUT_IN_FULL_FORM = 1;

	// 0 預設SHIFT, 1 預設左Shift, 2 預設右Shift, 3 預設CAPS_LOCK, 4 預設CONTROL
	private static long BIT_MODE_SWITCHING_KEY = 28;
	/**
	 * Four bits hold ModeSwitchingKey.getValue(), 0 to 4. Any other decoded value becomes SHIFT
	 * through ModeSwitchingKey.of(int).
	 */
	private static long MASK_MODE_SWITCHING_KEY = 0x0f;

	private static long BIT_DISABLE_SHIFT_SPACE = 32;  // Bit 32：1=停用 Shift+Space
	private static long MASK_DISABLE_SHIFT_SPACE = 0x1;

	// 0 預設共用 1 預設分開 2 預設等同英文模式 3 預設等同中文模式
	private static long BIT_LANGUAGE_MODE = 33;  // Bit 33-34存放語言設定
	private static long MASK_LANGUAGE_MODE = 0x3; 

	// 狀態
	public final static int STATE_INACTIVATED = 0;
	public final static int STATE_TRY = 1;
	public final static int STATE_EXPIRED = 2;
	public final static int STATE_PURCHASED = 3;

	// 加密
	private final static int ENCRYPT_KEY = 12321;
	/**
	 * Used only by the per-character encrypt/decrypt pair: encrypt subtracts ENCRYPT_SHIFT and
	 * then XORs with ENCRYPT_KEY, and decrypt applies the steps in reverse order.
	 */
	private static final int ENCRYPT_SHIFT = 9876;

	/**
	 * Cached epoch in milliseconds. Zero means it has not been computed yet; getMinuteStamp fills
	 * it on first use.
	 */
	private static long d20160101 = 0;
	/**
	 * 28 * 24 * 60 = 40320 minutes, the trial length that isTrialPeriodExpired and
	 * getRemainingTrialPeriod compare against.
	 */
	private static int MINUTES_OF_28DAYS = 28 * 24 * 60;

	/**
	 * When true, getProgramDirectory and getImeDirectory return fixed paths instead of locating
	 * the running code.
	 */
	public static boolean developmentMode = false;

    // 屬性值，避免重復讀
	private boolean initialChineseMode = false;
	private boolean showSuggestions;
	private boolean traditionalChinese = true;
	private boolean fullShape = false;
	private boolean disableShiftSpace = false;
	/**
	 * Must stay within 3..6 to fit its two persisted bits.
	 */
	private long startAssociationLen = 4;
	/**
	 * Zero-based layout index 0..3. getHardKeyboardLayout and setHardKeyboardLayout use the
	 * 1-based form.
	 */
	private long keyboardLayout;

	// 硬體鍵盤外觀設定
	private static final int MIN_FONT_SIZE = 6;
	private static final int MAX_FONT_SIZE = 96;
	private static final int DEFAULT_FONT_SIZE = 18;
	
	private long fontSize = DEFAULT_FONT_SIZE;  // 18
	/**
	 * Persisted in three bits, so only 0..7 survive a write and load. No clamping is done
	 * anywhere.
	 */
	private long candidateLines = 2;

	private String themeName = "微軟藍";
	private String fontName = "微軟正黑體";
	private int fontStyle = Font.PLAIN;
	private boolean shiftKeyToMoveSelectedCandidate = false;
	private boolean shiftViKeysToMoveSelectedCandidate = true;
	private boolean showModeIcon = true;
	private boolean shiftIkjlKeysToMoveSelectedCandidate = false;
	private long dimensionPercentage = 50;

	private boolean inputInFullForm;
	private boolean outputFullShapePunctuation = true;

	// 授權
	private int licenseState = STATE_INACTIVATED;
	// 機器代碼
	private UUID machineId;
	private String userEmail;
	private int startDateMinuteStamp;  // <-試用起始日，分鐘為單位節省空間
	private int lastLicenseCheckingMinuteStamp;  // <-最後授權檢查日，分鐘為單位節省空間

	/**
	 * Shared scratch space for the String encrypt and decrypt. Each call clears it first and
	 * returns a new String, so calls must not interleave across threads.
	 */
	private StringBuilder buffer = new StringBuilder();
	/**
	 * Not persisted. While true it forces the standard layout and disables inputInFullForm.
	 */
	boolean keyFromSoftKeyboard;
	private ModeSwitchingKey modeSwitchingKey = ModeSwitchingKey.SHIFT;
	private LanguageMode languageMode = LanguageMode.REMEMBER_SHARED;

	/**
	 * Tri-state cache: null means not yet computed. isPurchased fills it once, and
	 * resetLicenseState clears it.
	 */
	private Boolean purchased;

	public static TorrevexSettings getInstance () {
		if (instance == null) {
			instance = new TorrevexSettings();
		}
		return instance;
	}

	private TorrevexSettings () {
	}

	private File settingsFile;

	/**
	 * Resolved once through AppUtils.getMigratedFile and reused, so every read and write in this
	 * instance targets the same File.
	 */
	private File getSettingsFile() {
		if (settingsFile == null) {
			settingsFile = AppUtils.getMigratedFile(PREFERENCE_FILE);
		}
		return settingsFile;
	}

	private long getSettingsValue() {
		return (initialChineseMode ? MASK_INITIAL_CHINESE_ENGLISH_MODE : 0) << BIT_INITIAL_CHINESE_ENGLISH_MODE |
				(traditionalChinese ? MASK_TRADITIONAL_SIMPLIFIED_CHINESE : 0) << BIT_TRADITIONAL_SIMPLIFIED_CHINESE |
				(showSuggestions ? MASK_SHOW_SUGGESTIONS : 0) << BIT_SHOW_SUGGESTIONS |
				(fullShape ? MASK_HALF_FULL_SHAPE : 0) << BIT_HALF_FULL_SHAPE |
				(startAssociationLen - 3) << BIT_START_ASSOCIATION_LEN |
				(keyboardLayout & MASK_KEYBOARD_LAYOUT ) << BIT_KEYBOARD_LAYOUT |
				(fontSize & MASK_FONT_SIZE) << BIT_FONT_SIZE |
				(candidateLines & MASK_CANDIDATE_LINES) << BIT_CANDIDATE_LINES |
				(dimensionPercentage & MASK_DIMENSION_PERCENTAGE) << BIT_DIMENSION_PERCENTAGE |
				(outputFullShapePunctuation ? 0 : MASK_OUTPUT_FULL_SHAPE_PUNCTUATION) << BIT_OUTPUT_FULL_SHAPE_PUNCTUATION |
				(inputInFullForm ? MASK_INPUT_IN_FULL_FORM : 0) << BIT_INPUT_IN_FULL_FORM |
				(modeSwitchingKey.getValue() & MASK_MODE_SWITCHING_KEY) << BIT_MODE_SWITCHING_KEY |
				(disableShiftSpace ? MASK_DISABLE_SHIFT_SPACE : 0) << BIT_DISABLE_SHIFT_SPACE |
				(languageMode.getValue() & MASK_LANGUAGE_MODE) << BIT_LANGUAGE_MODE;
	}

	/**
	 * Shift binds tighter than &, so each field is (settings >>> BIT) & MASK. Decoding a zero word
	 * gives association length 3, layout 0, font size 18 after clamping, 0 candidate lines,
	 * dimension 30 after clamping, and output punctuation true.
	 */
	private void setSettingsValue (long settings) {
		initialChineseMode = (settings >>> BIT_INITIAL_CHINESE_ENGLISH_MODE & MASK_INITIAL_CHINESE_ENGLISH_MODE) != 0;
		traditionalChinese = (settings >>> BIT_TRADITIONAL_SIMPLIFIED_CHINESE & MASK_TRADITIONAL_SIMPLIFIED_CHINESE) != 0;
		showSuggestions = (settings >>> BIT_SHOW_SUGGESTIONS & MASK_SHOW_SUGGESTIONS) != 0;
		fullShape = (settings >>> BIT_HALF_FULL_SHAPE & MASK_HALF_FULL_SHAPE) != 0;
		startAssociationLen = (settings >>> BIT_START_ASSOCIATION_LEN & MASK_START_ASSOCIATION_LEN) + 3;
		keyboardLayout = (settings >>> BIT_KEYBOARD_LAYOUT & MASK_KEYBOARD_LAYOUT);
		fontSize = (settings >>> BIT_FONT_SIZE & MASK_FONT_SIZE);
		if (fontSize < MIN_FONT_SIZE || fontSize > MAX_FONT_SIZE) {
			fontSize = DEFAULT_FONT_SIZE;
		}
		candidateLines = (settings >>> BIT_CANDIDATE_LINES & MASK_CANDIDATE_LINES);
		dimensionPercentage = (settings >>> BIT_DIMENSION_PERCENTAGE & MASK_DIMENSION_PERCENTAGE);
		if (dimensionPercentage < 30) {
			dimensionPercentage = 30;
		} else if (dimensionPercentage > 99) {
			dimensionPercentage = 99;
		}
		outputFullShapePunctuation = ((settings >>> BIT_OUTPUT_FULL_SHAPE_PUNCTUATION & MASK_OUTPUT_FULL_SHAPE_PUNCTUATION) == 0);
		inputInFullForm = (settings >>> BIT_INPUT_IN_FULL_FORM & MASK_INPUT_IN_FULL_FORM) != 0;
		modeSwitchingKey = ModeSwitchingKey.of((int)(settings >>> BIT_MODE_SWITCHING_KEY & MASK_MODE_SWITCHING_KEY));
		disableShiftSpace = (settings >>> BIT_DISABLE_SHIFT_SPACE & MASK_DISABLE_SHIFT_SPACE) != 0;
		languageMode = LanguageMode.of((int)(settings >>> BIT_LANGUAGE_MODE & MASK_LANGUAGE_MODE));
	}

	private String programDirectory;
	private String imeDirectory;

	/**
	 * Does two independent steps. First it clears ClassLoader's private sys_paths by reflection so
	 * java.library.path is read again on the next native library load; any failure here is
	 * ignored. Then it derives both directories from the location of this class's code source. If
	 * that fails, the error is logged and the fields stay null.
	 */
	@SuppressWarnings("all")
	public void loadDirectoryInfo() {
		// 取得類別執行位置，以其所在目錄為程式目錄
		// 重設 sys_paths，使 java.library.path 重新載入
		try {
			Field sysPathsField = ClassLoader.class.getDeclaredField("sys_paths");
			sysPathsField.setAccessible(true);
			sysPathsField.set(null, null);
		} catch (Exception e) { 
		}

		try {
			// getPath returns a URL-encoded path, for example with %20 for spaces, and URLDecoder
			// restores it. For a jar at X/v2.3.0/app.jar, programDirectory is X/v2.3.0 and
			// imeDirectory is X.
			String path = TorrevexSettings.class.getProtectionDomain().getCodeSource().getLocation().getPath();
			File programFile = new File(URLDecoder.decode(path, "UTF-8"));
			programDirectory = programFile.getParent();
			imeDirectory = (new File(programDirectory)).getParent();
		} catch (Exception e) {
			FileLogger.instance.error(TAG, "Cannot get program path.", e);
		}
	}

	/**
	 * This getter and getImeDirectory both fill both fields. Whichever is called first sets up the
	 * other, and neither retries after loadDirectoryInfo leaves them null.
	 */
	public String getProgramDirectory() {
		if (programDirectory == null) {
			if (developmentMode) {
				imeDirectory = "c:\\Program Files\\Torrevex";
				programDirectory = imeDirectory + "\\v" + VERSION;
			} else {
				loadDirectoryInfo();
			}
		}
		return programDirectory;
	}

	// 上層目錄
	public String getImeDirectory() {
		if (imeDirectory == null) {
			if (developmentMode) {
				imeDirectory = "c:\\Program Files\\Torrevex";
				programDirectory = imeDirectory + "\\v" + VERSION;
			} else {
				loadDirectoryInfo();
			}
		}
		return imeDirectory;
	}

	/**
	 * Returns 0 when the file does not exist, otherwise File.lastModified in milliseconds.
	 */
	public long getSettingsFileTimestamp () {
		File settingFile = getSettingsFile();
		if (settingFile.exists()) {
			return settingFile.lastModified();
		} else {
			return 0;
		}
	}

	public long getLicenseFileTimestamp() {
		File licenseFile = AppUtils.getMigratedFile(TorrevexSettings.LICENSE_FILE);
		if (licenseFile.exists()) {
			return licenseFile.lastModified();
		} else {
			return 0;
		}
	}

	// 讀取設定檔，讀取失敗或機器代碼不符時刪除設定檔
	public long loadSettingsValueFromFile() throws IOException {
		// A missing file is created from the current in-memory values, which also fetches the
		// machine ID, and the freshly packed word is returned. Otherwise the layout is: settings
		// long, UUID high and low longs, theme and font UTF strings, then an optional int and four
		// optional booleans. Each optional field is read only while available() > 0, so shorter
		// files still load and keep the defaults for absent fields.
		File settingFile = getSettingsFile();
		if (!settingFile.exists()) {
			FileLogger.instance.error(TAG, settingFile.getAbsolutePath() + " does not exist!");
			// 保存新設定
			writeSettingsValueToFile();
			// 回傳即時的設定值
			return getSettingsValue();
		}
		boolean needDeleteFile = false;
		try (DataInputStream in = new DataInputStream (new FileInputStream(settingFile))) {
			long settings = in.readLong();
			long mostSigBits = in.readLong();
			long leastSigBits = in.readLong();
			if (mostSigBits != 0 || leastSigBits != 0) {
				setSettingsValue (settings);
			}
			machineId = new UUID(mostSigBits, leastSigBits);
			// 取得機器代碼
			String actualMachineGuid = AppUtils.readMachineGuid();
			if (actualMachineGuid == null) {
				throw new IOException("★無法獲取機器代碼");
			}
			UUID actualMachineId = UUID.fromString(actualMachineGuid);
			// A UUID that differs from this machine's GUID makes machineId point at this machine.
			// The license file and stored credential are then removed, and the method throws,
			// which causes the finally block to delete the preferences file. The next write stores
			// the new ID.
			if (!machineId.equals(actualMachineId)) {
				// 轉向這台機器，並刪除授權檔
				machineId = actualMachineId;
				needDeleteFile = true;
				removeLicenseFile();
				removeStoredCredential();
				throw new IOException("★機器代碼不符");
			}

			themeName = in.readUTF();
			fontName = in.readUTF();

			if (in.available() > 0) {
				fontStyle = in.readInt();
			}

			if (in.available() > 0) {
				shiftKeyToMoveSelectedCandidate = in.readBoolean();
			}
			if (in.available() > 0) {
				shiftViKeysToMoveSelectedCandidate = in.readBoolean();
			}
			if (in.available() > 0) {
				showModeIcon = in.readBoolean();
			}

			if (in.available() > 0) {
				shiftIkjlKeysToMoveSelectedCandidate = in.readBoolean();
			}

			FileLogger.instance.debug(TAG, "Read settings from: " + settingFile.getAbsolutePath());

			FileLogger.instance.debug(TAG, "UUID: " + machineId.toString());
			return settings;
		} catch (IOException io) {
			needDeleteFile = true;
			FileLogger.instance.error(TAG, "Failed to read .preferences");
			String message = io.getMessage();
			if (message == null || !message.contains("★")) {
				message = "無法讀取參數檔";
			}
			throw new IOException(message, io);
		} finally {
			if (needDeleteFile) {
				// 刪除無效的設定檔
				settingFile.delete();
			}
		}
	}

	/**
	 * Writes the bytes to a temporary file in the same directory, syncs it to disk, then
	 * atomically renames it over the target. Keeping the temp file in the same directory is what
	 * lets ATOMIC_MOVE succeed. If any step fails, the bytes are written directly to the target
	 * instead, without sync. After a successful move the temp path no longer exists, so the delete
	 * in finally does nothing.
	 */
	private void replaceSettingsFile(File file, byte[] bytes) throws IOException {
		File tempFile = null;
		try {
			tempFile = File.createTempFile("preferences", ".tmp", file.getParentFile());
			try (FileOutputStream fileOutputStream = new FileOutputStream(tempFile)) {
				fileOutputStream.write(bytes);
				fileOutputStream.getFD().sync();
			}
			Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException ioException) {
			FileLogger.instance.debug(TAG, "Replacing settings file failed, writing in place: " + ioException);
			try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
				fileOutputStream.write(bytes);
			}
		} finally {
			if (tempFile != null) {
				tempFile.delete();
			}
		}
	}
	
	/**
	 * Ensures machineId is set, then serializes everything into memory before touching disk, so
	 * the file is replaced only with complete content. The write order must match what
	 * loadSettingsValueFromFile reads.
	 */
	private void writeSettingsValueToFile() throws IOException {
		File settingFile = getSettingsFile();
		DataOutputStream out = null;
		try {
			if (machineId == null) {
				// 取得機器代碼
				String guid = AppUtils.readMachineGuid();
				if (guid == null) {
					throw new IOException("★無法獲取機器代碼");
				}
				machineId = UUID.fromString(guid);
				FileLogger.instance.debug(TAG, "MachineGuid:" + machineId.toString());
			}
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			out = new DataOutputStream(byteArrayOutputStream);
			out.writeLong(getSettingsValue());
			out.writeLong(machineId.getMostSignificantBits());
			out.writeLong(machineId.getLeastSignificantBits());
			out.writeUTF(themeName);
			out.writeUTF(fontName);
			out.writeInt(fontStyle);
			out.writeBoolean(shiftKeyToMoveSelectedCandidate);
			out.writeBoolean(shiftViKeysToMoveSelectedCandidate);
			out.writeBoolean(showModeIcon);
			out.writeBoolean(shiftIkjlKeysToMoveSelectedCandidate);
			replaceSettingsFile(settingFile, byteArrayOutputStream.toByteArray());
			FileLogger.instance.debug(TAG, "Write settings file: " + settingFile.getAbsolutePath());
			FileLogger.instance.debug(TAG, "UUID: " + machineId.toString());
		} catch (IOException io) {
			// Messages already marked with ★ are kept; any other is replaced with one that names
			// the file path. The IOException is rethrown wrapped.
			String message = io.getMessage().contains("★") ? io.getMessage(): "★無法寫入參數檔: " + settingFile.getAbsolutePath();
			FileLogger.instance.error(TAG, message, io);
			throw new IOException(message, io);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException io) {
				}
			}
		}
	}

	public boolean isInitialChineseMode () {
		return initialChineseMode;
	}

	/**
	 * Like every single-field setter here, it writes only when the value actually changes and
	 * ignores write failures. After a failed write the in-memory value differs from the file until
	 * a later write succeeds.
	 */
	public void setInitialChineseMode(boolean newMode) {
		if (initialChineseMode != newMode) {
			initialChineseMode = newMode;
			try {
				writeSettingsValueToFile();
			} catch (IOException io) {

			}
		}
	}

	public boolean isFullShape () {
		return fullShape;
	}

	public void setFullShape (boolean newMode) {
		if (fullShape != newMode) {
			fullShape = newMode;
			try {
				writeSettingsValueToFile();
			} catch (IOException io) {

			}
		}
	}

	public boolean isDisableShiftSpace () {
		return disableShiftSpace;
	}

	@Override
	public boolean isShowSuggestions() {
		return showSuggestions;
	}

	public void setShowSuggestions (boolean newValue) {
		if (showSuggestions != newValue) {
			showSuggestions = newValue;
			try {
				writeSettingsValueToFile();
			} catch (IOException io) {

			}
		}
	}

	@Override
	public int getStartAssociationLen () {
		return (int)startAssociationLen;
	}

	/**
	 * Unlike the boolean setters, no range check is done; see the three-to-six rule on the
	 * association bits.
	 */
	public void setStartAssociationLen (long len) {
		if (startAssociationLen != len) {
			startAssociationLen = len;
			try {
				writeSettingsValueToFile();
			} catch (IOException io) {

			}
		}
	}

	@Override
	public void snapTimeGridWhenFinishInput() {
	}

	@Override
	public int getTraditionalSimplified () {
		// Reports 1 for traditional and 2 for simplified Chinese.
		return isTraditionalChinese() ? 1 : 2;
	}

	public boolean isTraditionalChinese () {
		return traditionalChinese;
	}

	public void setTraditionalChinese (boolean enabled) {
		if (traditionalChinese != enabled) {
			traditionalChinese = enabled;
			try {
				writeSettingsValueToFile();
			} catch (IOException io) {

			}
		}
	}

	@Override
	public boolean isProximityCorrection() {
		// 不實作
		return false;
	}

	@Override
	public boolean isProximityCorrectionEnabled() {
		// 不實作
		return false;
	}

	public void setKeyFromSoftKeyboard (boolean enabled) {
		keyFromSoftKeyboard = enabled;
	}

	public boolean isKeyFromSoftKeyboard () {
		return keyFromSoftKeyboard;
	}

	@Override
	public int getHardKeyboardLayout() {
		// A soft-keyboard key always reports layout 1. Otherwise the zero-based index is shifted
		// to 1-based, so keyboardLayout 2 reports 3.
		return keyFromSoftKeyboard ? 1 : (int)(keyboardLayout + 1);
	}

	public void setHardKeyboardLayout (int layout) {
		// The inverse of getHardKeyboardLayout: setHardKeyboardLayout(3) stores 2, which makes
		// isYitian26Layout true. Nothing is written to the file until a later
		// writeSettingsValueToFile.
		keyboardLayout = layout - 1;
	}

	public boolean isStandardLayout () {
		return keyFromSoftKeyboard || keyboardLayout == 0;
	}

	public boolean isYitian41Layout () {
		return !keyFromSoftKeyboard && keyboardLayout == 1;
	}

	public boolean isYitian26Layout () {
		return !keyFromSoftKeyboard && keyboardLayout == 2;
	}

	public boolean isXushiLayout () {
		return !keyFromSoftKeyboard && keyboardLayout == 3;
	}

	public String getThemeName () {
		return themeName;
	}
	public int getDimensionPercentage () {
		return (int)dimensionPercentage;
	}
	public int getFontSize () {
		return (int)fontSize;
	}

	public String getFontName () {
		return fontName;
	}

	public int getFontStyle () {
		return fontStyle;
	}

	public boolean isShiftKeyToMoveSelectedCandidate () {
		return shiftKeyToMoveSelectedCandidate;
	}

	public boolean isShiftViKeysToMoveSelectedCandidate () {
		return shiftViKeysToMoveSelectedCandidate;
	}

	public boolean isShiftIkjlKeysToMoveSelectedCandidate () {
		return shiftIkjlKeysToMoveSelectedCandidate;
	}

	public boolean isShowModeIcon () {
		return showModeIcon;
	}

	@Override
	public boolean isOutputFullShapePunctuation() {
		return outputFullShapePunctuation;
	}

	@Override
	public boolean isFixedNumberRow () {
		return false;
	}

	@Override
	public boolean isInputInFullForm() {
		// Input in full form is reported only for hardware keys, never while keyFromSoftKeyboard
		// is set.
		return !keyFromSoftKeyboard && inputInFullForm;
	}

	public int getCandidateLines() {
		return (int)candidateLines;
	}

	public ModeSwitchingKey getModeSwitchingKey () {
		return modeSwitchingKey;
	}

	public LanguageMode getLanguageMode () {
		return languageMode;
	}

	/**
	 * Applies every appearance and key option, then performs a single file write, whose failure is
	 * ignored. Only dimensionPercentage is clamped here. An out-of-range fontSize is reset only on
	 * the next load, and candidateLines is cut to three bits when written.
	 */
	public void updateSettingValues(String themeName,
									int dimensionPercentage,
									String fontName,
									int fontSize,
									int fontStyle,
									int candidateLines,
									int keyboardLayout,
									boolean shiftKeyToMoveSelectedCandidate,
									boolean shiftViKeysToMoveSelectedCandidate,
									boolean shiftIkjlKeysToMoveSelectedCandidate,
									boolean outputFullShapePunctuation,
									boolean inputInFullForm,
									boolean showModeIcon,
									ModeSwitchingKey modeSwitchingKey,
									boolean disableShiftSpace,
									LanguageMode languageMode
	) {
		this.themeName = themeName;
		if (dimensionPercentage < 30) {
			dimensionPercentage = 30;
		} else if (dimensionPercentage > 99) {
			dimensionPercentage = 99;
		}
		this.dimensionPercentage = dimensionPercentage;
		this.fontName = fontName;
		this.fontSize = fontSize;
		this.fontStyle = fontStyle;
		this.candidateLines = candidateLines;
		this.shiftKeyToMoveSelectedCandidate = shiftKeyToMoveSelectedCandidate;		
		this.shiftViKeysToMoveSelectedCandidate = shiftViKeysToMoveSelectedCandidate;
		this.shiftIkjlKeysToMoveSelectedCandidate = shiftIkjlKeysToMoveSelectedCandidate;
		this.outputFullShapePunctuation = outputFullShapePunctuation;
		this.inputInFullForm = inputInFullForm;
		this.showModeIcon = showModeIcon;
		this.modeSwitchingKey = modeSwitchingKey;
		this.disableShiftSpace = disableShiftSpace;
		this.languageMode = languageMode;
		// keyboardLayout arrives 1-based and is stored zero-based.
		setHardKeyboardLayout (keyboardLayout);
		try {
			writeSettingsValueToFile();
		} catch (IOException io) {

		}
	}

	// 取得機器代碼，尚未載入時讀取設定檔
	public UUID getMachineId() throws IOException {
		// Loading the preferences sets machineId, and when the file is missing that load writes a
		// new file, which also sets it. Any load failure propagates as IOException.
		if (machineId == null) {
			loadSettingsValueFromFile();
		}
		return machineId;
	}

	/**
	 * Counts whole minutes from the cached epoch, which Calendar builds with the default time
	 * zone. A date exactly one day after the epoch gives 1440. An int holds minutes for thousands
	 * of years, so the cast does not overflow for current dates.
	 */
	private static int getMinuteStamp(Date date) {
		if (d20160101 == 0) {
			Calendar z20160101 = Calendar.getInstance (Locale.TAIWAN);
			z20160101.set(2016, 0, 1, 0, 0, 0);
			d20160101 = z20160101.getTimeInMillis();
		}
		return (int)((date.getTime() - d20160101) / 1000 / 60);
	}

	/**
	 * Changes only the in-memory stamp. It reaches disk when writeLicenseFile runs.
	 */
	public void setStartDate (Date start) {
		int newStart = getMinuteStamp(start);
		if (startDateMinuteStamp != newStart) {
			startDateMinuteStamp = newStart;
		}
	}

	public void setLastLicenseCheckingDate (Date lastCheck) {
		int newCheck = getMinuteStamp(lastCheck);
		if (lastLicenseCheckingMinuteStamp != newCheck) {
			lastLicenseCheckingMinuteStamp = newCheck;
		}
	}

	public String getUserEmail () {
		return userEmail;
	}

	/**
	 * A zero start stamp makes isTrialPeriodExpired initialise it again, and a null purchased
	 * makes isPurchased re-read the license file.
	 */
	public void resetLicenseState() {
		startDateMinuteStamp = 0;
		purchased = null;
	}

	/**
	 * A zero start stamp is filled first. If a license file exists, it is loaded, and a load
	 * failure counts as expired. Otherwise the stamp is set to 1 for one specific host executable
	 * name, or to the current minute for any other. After that, the expired state gives true and
	 * the purchased state gives false. For any other state, that same executable name gives false,
	 * and for everything else the elapsed minutes are compared with the trial length.
	 */
	public boolean isTrialPeriodExpired() {
		if (startDateMinuteStamp == 0) {
			if (isUserAuthenticated()) {
				try {
					loadDataFromLicenseFile();
				} catch (IOException e) {
					return true;
				}
			} else {
				if (ServerEnv.getExeName().equalsIgnoreCase("AliIM.exe")) {
					startDateMinuteStamp = 1;
				} else {
					startDateMinuteStamp = getMinuteStamp(new Date());
				}
			}
		}
		if (licenseState == TorrevexSettings.STATE_EXPIRED) {
			return true;  // 已過期
		} else if (licenseState == TorrevexSettings.STATE_PURCHASED) {
			return false; // 已購買
		} else {  // 依試用期判斷
			if (ServerEnv.getExeName().equalsIgnoreCase("AliIM.exe") ) {
				return false;
			}
			// Uses a strict comparison. With a start stamp of 100000, minute 140320 is still
			// within the trial and minute 140321 is expired.
			if (getMinuteStamp(new Date()) - startDateMinuteStamp > MINUTES_OF_28DAYS) {
				return true;  // 已過期
			}
		}
		return false;
	}

	/**
	 * Returns null once expired. For example, 1000 used minutes leave 39320, which splits into 27
	 * days, 7 hours and 20 minutes. Zero parts are omitted, so exactly 40320 used minutes gives an
	 * empty string rather than null.
	 */
	public String getRemainingTrialPeriod () {
			int usedMinutes = getMinuteStamp(new Date()) - startDateMinuteStamp;
			boolean expired = usedMinutes > MINUTES_OF_28DAYS;
			if (!expired) {
				int minutes = MINUTES_OF_28DAYS - usedMinutes;
				int days = minutes / 60 / 24;
				int hours = minutes % (1440) / 60;  // 1440 = 24 * 60
				minutes = minutes % 60;
				String format = "";
				if (days != 0) {
					format += (days + " 天 ");
				}
				if (hours != 0) {
					format += (hours + " 小時 ");
				}
				if (minutes != 0) {
					format += (minutes + " 分");
				}
				return format;
			}
			return null;
	}
	
	// 由機器代碼產生指紋
	private String generateFingerprintFromMachineId(String machineId) {
		// Hashes the platform-default-charset bytes of machineId with MD5 (16 bytes) and SHA-1 (20
		// bytes). The signed bytes are added per index into a 20-slot array, so slots 16 to 19 get
		// SHA-1 only. If either algorithm is missing, the machineId string itself is returned.
		try {
	    	String activationCode = "";
	        MessageDigest digest = MessageDigest.getInstance("MD5");
	        digest.update(machineId.getBytes());
	        byte[] md5Digest = digest.digest();
	        
	        digest = MessageDigest.getInstance("SHA");
	        digest.update(machineId.getBytes());
	        byte[] shaDigest = digest.digest();

	        int[] sumDigest = new int[Math.max(md5Digest.length, shaDigest.length)];

	        for (int i = 0; i < sumDigest.length; i++) {
	        	if (i < md5Digest.length) {
	            	sumDigest[i] += md5Digest[i];
	        	}
	        	if (i < shaDigest.length) {
	        		sumDigest[i] += shaDigest[i];
	        	}
	        }
	        
	        // Folds slot i with its mirror 19 - i for the first 10 slots, which are never changed
	        // by the fold, then keeps the low byte. A low nibble of 10 to 15 minus 6 becomes 4 to
	        // 9, and a value of 0xa0 or more minus 0x60 moves the high nibble to 4 to 9. For
	        // example, 0xBC becomes 0xB6 and then 0x56. Every byte ends with decimal-looking hex
	        // digits.
	        for (int i = 0; i < sumDigest.length / 2; i++) {
	        	sumDigest[i] += sumDigest[sumDigest.length - 1 - i];
		        sumDigest[i] = sumDigest[i] & 0xff;  // byte -> int
		        if (sumDigest[i] % 16 > 0x9) {
		        	sumDigest[i] -= 6;
		        }
		        if (sumDigest[i] >= 0xa0) {
		        	sumDigest[i] -= 96;
		        }
	        }

	        // toHexString does not pad, so bytes below 0x10 give one character, as 0x05 gives "5".
	        // The result is therefore 10 to 20 characters long.
	        for (int i = 0; i < sumDigest.length / 2; i++) {
	        	activationCode += Integer.toHexString(sumDigest[i] & 0xff);
	        }
	        return activationCode;
	        
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return machineId;  // 防範沒有支援
	}
	
	// 由機器代碼產生 6 碼啟用碼
	public String generateActivationCodeFromMachineId(String machineId) {
		// Repeats the fingerprint derivation step for step, then picks the characters at indexes
		// 9, 11, 5, 7, 3 and 1 of the unpadded hex string to build a six-character code. Returns
		// null if a hash algorithm is unavailable.
		try {
	    	String activationCode = "";
	        MessageDigest digest = MessageDigest.getInstance("MD5");
	        digest.update(machineId.getBytes());
	        byte[] md5Digest = digest.digest();
	        
	        digest = MessageDigest.getInstance("SHA");
	        digest.update(machineId.getBytes());
	        byte[] shaDigest = digest.digest();

	        int[] sumDigest = new int[Math.max(md5Digest.length, shaDigest.length)];

	        for (int i = 0; i < sumDigest.length; i++) {
	        	if (i < md5Digest.length) {
	            	sumDigest[i] += md5Digest[i];
	        	}
	        	if (i < shaDigest.length) {
	        		sumDigest[i] += shaDigest[i];
	        	}
	        }

	        for (int i = 0; i < sumDigest.length / 2; i++) {
	        	sumDigest[i] += sumDigest[sumDigest.length - 1 - i];
		        sumDigest[i] = sumDigest[i] & 0xff;
		        if (sumDigest[i] % 16 > 0x9) {
		        	sumDigest[i] -= 6;
		        }
		        if (sumDigest[i] >= 0xa0) {
		        	sumDigest[i] -= 96;
		        }
		    }

	        for (int i = 0; i < sumDigest.length / 2; i++) {
	        	activationCode += Integer.toHexString(sumDigest[i] & 0xff);
	        }
	        return "" + activationCode.charAt(9)+ activationCode.charAt(11) + activationCode.charAt(5) +
					activationCode.charAt(7) + activationCode.charAt(3) + activationCode.charAt(1);
		} catch (NoSuchAlgorithmException e) {
			
		}
		return null;
	}

	/**
	 * Transforms each char on its own, so the output has the same length as the input.
	 */
	private String encrypt (String text) {
		buffer.setLength(0);
		for (char c: text.toCharArray()) {
			buffer.append(encrypt(c));
		}
		return buffer.toString();
	}

	private String decrypt (String text) {
		buffer.setLength(0);
		int len = text.length();
		for (int k = 0; k < len; k++) {
			char c = text.charAt(k);
			buffer.append(decrypt(c));
		}
		return buffer.toString();
	}

	// UTF-16 碼值減去位移後與金鑰做 XOR
	private char encrypt (char in) {
		// UTF-16BE turns one char into two bytes, which are recombined into its 16-bit code.
		// Subtraction binds tighter than XOR, so this computes (code - ENCRYPT_SHIFT) ^
		// ENCRYPT_KEY. intToChar keeps the low 16 bits, which makes negative results wrap around.
		try {
			byte[] bytes = String.valueOf(in).getBytes("UTF-16BE");
	        int c1 = bytes[0] & 0xff;
	        int c2 = bytes[1] & 0xff;
	        return intToChar((c1 << 8) + c2 - ENCRYPT_SHIFT ^ ENCRYPT_KEY);
		} catch (UnsupportedEncodingException uee) {

		}
		return '?';
	}

	private char decrypt (char text) {
		try {
			byte[] bytes = String.valueOf(text).getBytes("UTF-16BE");
	        int c1 = bytes[0] & 0xff;
	        int c2 = bytes[1] & 0xff;
			// Undoes encrypt(char): XORing with the same key restores code - ENCRYPT_SHIFT modulo
			// 65536, and adding the shift back restores the code.
			return intToChar(((c1 << 8) + c2 ^ ENCRYPT_KEY) + ENCRYPT_SHIFT);
		} catch (UnsupportedEncodingException uee) {

		}
		return '?';
	}

	/**
	 * Splits i into a high byte and a low byte and decodes them as one big-endian UTF-16 unit. Any
	 * bits above 16 are dropped.
	 */
	private char intToChar (int i) {
		try {
			return new String (new byte[]{(byte)((i >> 8) & 0xFF), (byte)(i & 0xFF)}, "UTF-16BE").charAt(0);
		} catch (UnsupportedEncodingException uee) {

		}
		return '?';
	}

	/**
	 * Checks only that the license file exists; its content is not validated.
	 */
	public boolean isUserAuthenticated() {
		return AppUtils.getMigratedFile(TorrevexSettings.LICENSE_FILE).exists();
	}

	/**
	 * A missing file is created with state 0 and the given email and start date, and 0 is
	 * returned. An existing file is loaded and its stored state returned, and 0 is returned if
	 * loading fails.
	 */
	public int createOrLoadLicenseFile(String email, Date startDate) {
		File file = AppUtils.getMigratedFile(TorrevexSettings.LICENSE_FILE);
		if (!file.exists()) {
			writeLicenseFile(email, startDate, 0);  // 尚未授權
			return 0;
		} else {
			try {
				loadDataFromLicenseFile();
				return licenseState;
			} catch (IOException e) {
			}
		}
		return 0;
	}

	/**
	 * A null startDate reuses the start stamp from the existing license file, or 0 if it cannot be
	 * read. The fields are written in the order loadDataFromLicenseFile and hasValidLicense read
	 * them. Non-purchased states store "X" as the fingerprint, which cannot equal a computed one.
	 * The licenseState field changes only after every write succeeds.
	 */
	public void writeLicenseFile (String email, Date startDate, int licenseState) {
		userEmail = email;
		if (startDate == null) {
			try {
				loadDataFromLicenseFile();
			} catch (IOException e) {
				startDateMinuteStamp = 0;
			}
		} else {
			setStartDate(startDate);
		}
		DataOutputStream out = null;
		try {
			File file = AppUtils.getMigratedFile(TorrevexSettings.LICENSE_FILE);
			UUID machineId = getMachineId();
			String activationCode = licenseState == STATE_PURCHASED ? generateFingerprintFromMachineId(machineId.toString()) : "X";
			String encyptedEmail = encrypt(email);
			out = new DataOutputStream(new FileOutputStream(file));
			// 授權檔內容：指紋、加密的 Email、起始日分鐘時戳、最後核對日分鐘時戳、授權狀態
			out.writeUTF(activationCode);  
			out.writeUTF(encyptedEmail);
			out.writeInt(startDateMinuteStamp);
			out.writeInt(lastLicenseCheckingMinuteStamp);
			out.writeByte(licenseState);
			this.licenseState = licenseState;
			FileLogger.instance.debug(TAG, "OK to write license file: " + file.getAbsolutePath());
		} catch (IOException io) {
			FileLogger.instance.error(TAG, "Failed to write license file", io);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException io) {
				}
			}
		}
	}

	/**
	 * Skips the stored fingerprint and fills the email, both minute stamps and the state. The
	 * state is read as a signed byte, which holds states 0 to 3. A missing file surfaces as
	 * FileNotFoundException after logging.
	 */
	public void loadDataFromLicenseFile () throws IOException {
		DataInputStream in = null;
		try {
			File file = AppUtils.getMigratedFile(TorrevexSettings.LICENSE_FILE);
			in = new DataInputStream(new FileInputStream(file));
			// 讀檔順序
			in.readUTF();
			userEmail = in.readUTF();
			userEmail = decrypt(userEmail);  // 解密
			startDateMinuteStamp = in.readInt();
			lastLicenseCheckingMinuteStamp = in.readInt();
			licenseState = in.readByte();
		} catch (IOException io) {
			FileLogger.instance.error(TAG, "Failed to loadDataFromLicenseFile()", io);
			throw io;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException io) {
				}
			}
		}
	}

	public int getLicenseState() {
		return licenseState;
	}

	public void removeLicenseFile() {
		// 先刪上層目錄中的授權檔
		File fileBackup = new File (getImeDirectory(), LICENSE_FILE);
		fileBackup.delete();
		// 再刪現在版
		fileBackup = AppUtils.getMigratedFile(LICENSE_FILE);
		fileBackup.delete();
	}

	public void removeStoredCredential() {  // 刪除StoredCredential
		File fileBackup = new File (getImeDirectory(), "StoredCredential");
		fileBackup.delete();
		// 再刪現在版
		fileBackup = AppUtils.getMigratedFile("StoredCredential");
		fileBackup.delete();
	}

	/**
	 * Computes the answer once per reset. hasValidLicense also refreshes the email, stamps and
	 * state from the file as a side effect.
	 */
	public boolean isPurchased() {
		if (purchased == null) {
			purchased = hasValidLicense();
		}
		return purchased;
	}

	/**
	 * Valid only when the stored fingerprint equals the one computed from the current machine ID,
	 * so a license file taken from a different machine fails.
	 */
	public boolean hasValidLicense() {
		DataInputStream in = null;
		try {
			UUID machineId = getMachineId();
			String compositeCode = generateFingerprintFromMachineId(machineId.toString());
			File file = AppUtils.getMigratedFile(LICENSE_FILE);
			if (file.exists()) {
				in = new DataInputStream(new FileInputStream(file));
				// 讀檔順序
				String activationCode = in.readUTF();
				userEmail = in.readUTF();
				userEmail = decrypt(userEmail);  // 解密
				startDateMinuteStamp = in.readInt();
				lastLicenseCheckingMinuteStamp = in.readInt();
				licenseState = in.readByte();
				return activationCode.equals(compositeCode);
			}
			// Any exception, including an unreadable preferences file raised through getMachineId,
			// yields false after logging.
			return false;
		} catch (Exception io) {
			FileLogger.instance.error(TAG, "Failed to check hasValidLicense()", io);
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException io) {
				}
			}
		}
	}
	
	/**
	 * The integer value is what gets packed into four settings bits. Both of() methods fall back
	 * to SHIFT for unknown input, and toString's labels are exactly the strings of(String)
	 * accepts, so labels round-trip.
	 */
	public enum ModeSwitchingKey {
		SHIFT(0),
		LEFT_SHIFT(1),
		RIGHT_SHIFT(2),
		CAPS_LOCK(3),
		CONTROL(4);

		private int value;

		ModeSwitchingKey (int value) {
			this.value = value;
		}
		
		public final int getValue() {
			return value;
		}
		
		static ModeSwitchingKey of(int i) {
			return switch (i) {
				case 0 -> SHIFT;
				case 1 -> LEFT_SHIFT;
				case 2 -> RIGHT_SHIFT;
				case 3 -> CAPS_LOCK;
				case 4 -> CONTROL;
				default -> SHIFT;
			};
		}

		static ModeSwitchingKey of(String setting) {
			if (setting.equals("Shift")) {
				return SHIFT;
			} else if (setting.equals("左Shift")) {
				return LEFT_SHIFT;
			} else if (setting.equals("右Shift")) {
				return RIGHT_SHIFT;
			} else if (setting.equals("Caps Lock")) {
				return CAPS_LOCK;
			} else if (setting.equals("Control")) {
				return CONTROL;
			} else {
				return SHIFT;
			}
		}

		@Override
		public final String toString() {
			return switch (value) {
				case 0 -> "Shift";
				case 1 -> "左Shift";
				case 2 -> "右Shift";
				case 3 -> "Caps Lock";
				case 4 -> "Control";
				default -> "Shift";
			};
		}
	}

	/**
	 * Persisted in two bits, so of(int) only ever sees 0 to 3 from the file. The label for
	 * REMEMBER_SHARED has no branch of its own in of(String), but it still maps back through the
	 * default branch.
	 */
	public enum LanguageMode {
		REMEMBER_SHARED(0),
		REMEMBER_PER_APP(1),
		DEFAULT_ENGLISH(2),
		DEFAULT_CHINESE(3);

		private int value;

		LanguageMode (int value) {
			this.value = value;
		}

		public final int getValue() {
			return value;
		}

		public static LanguageMode of(int i) {
			return switch (i) {
				case 0 -> REMEMBER_SHARED;
				case 1 -> REMEMBER_PER_APP;
				case 2 -> DEFAULT_ENGLISH;
				case 3 -> DEFAULT_CHINESE;
				default -> REMEMBER_SHARED;
			};
		}

		public static LanguageMode of(String setting) {
			if (setting.equals("記住各程式模式")) {
				return REMEMBER_PER_APP;
			} else if (setting.equals("預設英文模式")) {
				return DEFAULT_ENGLISH;
			} else if (setting.equals("預設中文模式")) {
				return DEFAULT_CHINESE;
			} else {
				return REMEMBER_SHARED;
			}
		}

		@Override
		public final String toString() {
			return switch (value) {
				case 0 -> "記住目前模式（共用）";
				case 1 -> "記住各程式模式";
				case 2 -> "預設英文模式";
				case 3 -> "預設中文模式";
				default -> "記住目前模式（共用）";
			};
		}
	}
}
