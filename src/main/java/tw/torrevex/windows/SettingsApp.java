/*
 * Runs the standalone settings program. main takes a single-instance lock and redirects console
 * output. It then loads the proxy and license-server settings, applies a FlatLaf theme that
 * follows the system dark mode, and starts a background license check. Finally it builds and shows
 * the settings window on the Swing thread and exits the process when the window closes.
 * showSettings copies SettingsManager values into the shared settingsValues map under string keys
 * the controls are bound to, then reads the same keys back to save them. License queries and
 * activations go over UDP as scrambled JSON, and the other static methods serve sign-in, contact
 * import and removal, and user phrase database import and export.
 */
package tw.torrevex.windows;

import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.themes.FlatMacDarkLaf;
import com.formdev.flatlaf.themes.FlatMacLightLaf;
import com.google.api.services.oauth2.model.Userinfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.zxing.EncodeHintType;

import it.sauronsoftware.junique.AlreadyLockedException;
import it.sauronsoftware.junique.JUnique;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

import tw.torrevex.core.db.Cursor;
import tw.torrevex.core.db.Database;
import tw.torrevex.engine.dictionary.ContactImporter;
import tw.torrevex.dictionary.Dictionary;
import tw.torrevex.engine.dictionary.ImportResult;
import tw.torrevex.engine.dictionary.TextImportResult;
import tw.torrevex.engine.dictionary.TextWordImporter;
import tw.torrevex.dictionary.WordComposer;
import tw.torrevex.state.StateMachine;
import tw.torrevex.ui.SystemTheme;
import tw.torrevex.ui.ThemeNames;
import tw.torrevex.ui.widgets.ActionButton;
import tw.torrevex.ui.widgets.CheckOption;
import tw.torrevex.ui.widgets.ChoiceOption;
import tw.torrevex.ui.widgets.Dialogs;
import tw.torrevex.ui.widgets.FontOption;
import tw.torrevex.ui.widgets.HtmlView;
import tw.torrevex.ui.widgets.ImageView;
import tw.torrevex.ui.widgets.NumberOption;
import tw.torrevex.ui.widgets.RadioOption;
import tw.torrevex.ui.widgets.Row;
import tw.torrevex.ui.widgets.SectionHeader;
import tw.torrevex.ui.widgets.SettingsTab;
import tw.torrevex.ui.widgets.SettingsWindow;
import tw.torrevex.ui.widgets.TabIcon;
import tw.torrevex.ui.widgets.TextLabel;
import tw.torrevex.windows.db.DatabaseFile;
import tw.torrevex.windows.qrcode.QrCodeBuilder;
import tw.torrevex.windows.qrcode.content.LicenseQrContent;
import tw.torrevex.windows.qrcode.format.ImageFormat;

/**
 * Holds only static state, so each process has at most one settings window; the lock taken in
 * isAlreadyRunning keeps a second process from opening another.
 */
public class SettingsApp {

    /**
     * Assigned in showSettings; it stays null until then, so getWindow and the single-instance
     * message handler check it before use.
     */
    static SettingsWindow window;
    // Current values of the settings controls, by key.
    static final Map<String, Object> settingsValues = new HashMap<>();
    /**
     * Created on first use by getGson and then shared by queryLicense and registerLicense.
     */
    private static Gson gson;
    /**
     * Assigned only by addLoggedOutSection; the failure paths in loadAccountSection re-enable this
     * button, so they rely on the logged-out section having been built first.
     */
    static ActionButton loginButton;
    /**
     * HTML views that the theme listener in initTheme reloads after a light/dark switch, so their
     * rendered pages follow the new theme.
     */
    private static final List<HtmlView> refreshables = new ArrayList<>();
    /**
     * License server host and UDP port, read once from the SOCKS settings in main; a null or blank
     * value makes getServerHost and getServerPort fall back to their built-in defaults.
     */
    private static String serverAddress;
    private static String serverPort;

    /**
     * Builds the Gson instance once, with a custom date format, and returns the same instance
     * afterwards.
     */
    private static Gson getGson() {
        if (gson == null) {
            gson = new GsonBuilder().setDateFormat("").create();
        }
        return gson;
    }

    /**
     * Used as the owner for every dialog and file chooser here; it returns null before the window
     * has been created.
     */
    static Window getWindow() {
        return window == null ? null : window.getDialog();
    }

    /**
     * Wraps a classpath image in a TabIcon, or returns null when readImage could not produce an
     * image, so addTab may receive null icons.
     */
    private static TabIcon loadImage(String imageName) {
        BufferedImage bi = readImage(imageName);
        if (bi == null) {
            return null;
        } else {
            return new TabIcon(bi);
        }
    }

    /**
     * Looks the name up through the class loader, so names are resource paths from the classpath
     * root. A missing resource yields null without logging; an IOException is logged and also
     * yields null. ImageIO.read itself returns null when no reader recognises the data.
     */
    private static BufferedImage readImage(String imageName) {
        try (InputStream ins = SettingsApp.class.getClassLoader().getResourceAsStream(imageName)) {
            return ins == null ? null : ImageIO.read(ins);
        } catch (IOException ex) {
            log("Failed to load image " + imageName + ": " + ex);
            return null;
        }
    }

    /**
     * Prefers the Downloads folder under the user home and falls back to the home directory when
     * that folder does not exist; with a home of /home/u and no /home/u/Downloads, the result is
     * /home/u.
     */
    static String getDownloadsDirectory() {
        final String downloadsDir = System.getProperty("user.home") +
                File.separator + "Downloads";
        if (new File(downloadsDir).exists()) {
            return downloadsDir;
        }
        return System.getProperty("user.home");
    }

    /**
     * Shows a modal open dialog that accepts files only, and returns the absolute path of the
     * chosen file or null on cancel. fileTypeExt must not be null because isEmpty is called on it,
     * and currentDir is used only when it names an existing directory.
     */
    static String chooseFile(
            String title, String fileTypeName, String fileTypeExt, String currentDir) {
        final JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(title);
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // A blank (hidden) extension would make FileNameExtensionFilter throw: no filter then.
        if (!fileTypeExt.isEmpty()) {
            FileNameExtensionFilter filter = new FileNameExtensionFilter(fileTypeName, fileTypeExt);
            fc.setFileFilter(filter);
        }
        if (currentDir != null) {
            File dir = new File(currentDir);
            if (dir.isDirectory()) fc.setCurrentDirectory(dir);
        }
        if (fc.showOpenDialog(getWindow()) == JFileChooser.APPROVE_OPTION) {
            return fc.getSelectedFile().getAbsolutePath();
        }
        return null;
    }

    /**
     * Builds every tab from settingsValues. In the training run it only lays out the window and
     * returns. Otherwise it shows the window modally and writes all values back only when
     * showDialog reports OK. It touches Swing components throughout, which is why main reaches it
     * through invokeAndWait.
     */
    private static void showSettings(final boolean aotTraining) {
        final SettingsManager settings = SettingsManager.getInstance();
        // A failed preference load does not stop the window: the getters below still supply
        // values, and the saved exception is shown in a delayed warning once the window is
        // opening.
        IOException loadErr = null;
        try {
            settings.loadPreferences();
        } catch (IOException ex) {
            loadErr = ex;
        }
        // Seeds the map before SettingsWindow.create so each control below finds its starting
        // value under its key; every key put here has to match the key read back after showDialog.
        settingsValues.put("themeName", settings.getThemeName());
        settingsValues.put("font", new Font(settings.getFontName(), settings.getFontStyle(), settings.getFontSize()));
        settingsValues.put("dimensionPercentage", settings.getDimensionPercentage());
        settingsValues.put("candidateLines", settings.getCandidateLines());
        settingsValues.put("modeSwitchingKey", settings.getModeSwitchingKey().toString());
        settingsValues.put("languageMode", settings.getRememberMode().toString());
        // Turns the stored layout number into the label the choice control shows. These labels
        // must match the strings compared after the dialog closes, or the index written back
        // becomes 4.
        switch (settings.getKeyboardLayout()) {
            case 1:
                settingsValues.put("keyboardLayout", "標準式（大千式）");
                break;
            case 2:
                settingsValues.put("keyboardLayout", "");
                break;
            case 3:
                settingsValues.put("keyboardLayout", "倚天26鍵（忘形26鍵）");
                break;
            default:
                settingsValues.put("keyboardLayout", "");
                break;
        }
        settingsValues.put(AppUtils.scrambleString(""), "");
        settingsValues.put("shiftKeyToMoveSelectedCandidate", settings.isShiftKeyToMoveSelectedCandidate());
        // Folds two stored flags into one radio label. When both flags are set the KJHL label
        // wins, and when neither is set the third label is stored.
        settingsValues.put("shiftViKeysLayout", settings.isShiftViKeysToMoveSelectedCandidate() ? "[Shift]+[KJHL] 和 [Shift]+[EDSF]" :
                settings.isShiftIkjlKeysToMoveSelectedCandidate() ? "[Shift]+[IKJL] 和 [Shift]+[EDSF]" : "");
        settingsValues.put("outputFullShapePunctuation", settings.isOutputFullShapePunctuation());
        settingsValues.put("inputInFullForm", settings.isInputInFullForm() ? "" : "");
        settingsValues.put("disableShiftSpace", settings.isDisableShiftSpace());
        // The window is created from the seeded map; all later getValue calls read the control
        // values by the same keys.
        window = SettingsWindow.create(null, settingsValues);
        SettingsWindow w = window;
        w.setIcon(readImage(""));
        SettingsTab tab;
        // 一般設定
        tab = w.addTab(loadImage("settings.png"), loadImage("settings_unselected.png"), AppUtils.scrambleString(""));
        tab.add(new SectionHeader(""));
        // The stored values are the names from ThemeNames.names(), and setLabeler supplies the
        // text shown for each, so themeName reads back as a stored name rather than a display
        // name.
        tab.add(new ChoiceOption("", "themeName", (Object[]) ThemeNames.names()).setLabeler(ThemeNames::displayName).setTopMargin(AppUtils.scaleValue(10)));
        tab.add(new FontOption("", "font").setTopMargin(AppUtils.scaleValue(10)));
        tab.add(new SectionHeader("候選字詞視窗大小"));
        tab.add(new NumberOption("", "dimensionPercentage", 30, 99, 5).setWidth(AppUtils.scaleValue(250)).setTopMargin(AppUtils.scaleValue(10)));
        // The choices are Integer objects, which is what the (Integer) cast on candidateLines
        // expects when the dialog closes.
        tab.add(new ChoiceOption("", "candidateLines", 1, 2, 3, 4).setWidth(AppUtils.scaleValue(30)).setTopMargin(AppUtils.scaleValue(10)));
        tab.add(new SectionHeader(""));
        tab.add(new ChoiceOption("", "languageMode", "記住目前模式（共用）", "", "預設英文模式", "預設中文模式").setWidth(AppUtils.scaleValue(180)).setTopMargin(AppUtils.scaleValue(10)));
        tab.add(new SectionHeader("其他輸入法設定"));
        tab.add(new ChoiceOption("中英切換按鍵: ", "modeSwitchingKey", "Shift", "左Shift", "右Shift", "Caps Lock", "Control").setWidth(AppUtils.scaleValue(120)).setTopMargin(AppUtils.scaleValue(10)));
        tab.add(new ChoiceOption("", "keyboardLayout", AppUtils.scrambleString(""), AppUtils.scrambleString(""), "倚天26鍵（忘形26鍵）", "").setWidth(AppUtils.scaleValue(120)).setTopMargin(AppUtils.scaleValue(10)));
        // The option is kept in a local so the KeyboardLayoutListener can be attached after it is
        // added; the listener is given the keyboardLayout key, the window and this option.
        ChoiceOption option = new ChoiceOption("", "inputInFullForm",
                "", "");
        tab.add(option.setWidth(AppUtils.scaleValue(120)).setTopMargin(AppUtils.scaleValue(10)));
        option.setChangeListener(new KeyboardLayoutListener("keyboardLayout", w, option));
        tab.add(new CheckOption("中文模式下輸出全形的中文標點", "outputFullShapePunctuation").setWidth(AppUtils.scaleValue(280)).setTopMargin(AppUtils.scaleValue(15 + 10)));
        tab.add(new CheckOption("", "disableShiftSpace").setWidth(AppUtils.scaleValue(280)).setTopMargin(AppUtils.scaleValue(15 + 10)));
        tab.add(new TextLabel("移動候選詞：").setWidth(AppUtils.scaleValue(100)).setTopMargin(AppUtils.scaleValue(15 + 10)));
        tab.add(new CheckOption("",
                "shiftKeyToMoveSelectedCandidate").setWidth(AppUtils.scaleValue(250)).setTopMargin(AppUtils.scaleValue(30 + 10)));
        tab.add(new TextLabel("").setWidth(AppUtils.scaleValue(100)).setTopMargin(AppUtils.scaleValue(30 + 10)));
        tab.add(new RadioOption(null, "shiftViKeysLayout",
                "", "[Shift]+[KJHL] 和 [Shift]+[EDSF]",
                "[Shift]+[IKJL] 和 [Shift]+[EDSF]").setWidth(AppUtils.scaleValue(350)).setTopMargin(AppUtils.scaleValue(45 + 10)));
        // The account tab depends on the stored license state at startup: a valid license shows
        // the account row and import tools, anything else shows sign-in controls.
        // loadAccountSection later rebuilds this same tab after a sign-in.
        tab = w.addTab(loadImage("avatar.png"), loadImage("avatar_unselected.png"), "");
        SettingsManager account = SettingsManager.getInstance();
        if (account.hasValidLicense2()) {
            addAccountRow(tab, account.getUserName());
            tab.add(new TextLabel(AppUtils.scrambleString("")).setTopMargin(AppUtils.scaleValue(5)));
            addContactImportSection(tab);
        } else {
            // 未授權
            addLoggedOutSection(tab);
        }
        // 說明
        String html = AppUtils.loadTemplateWithSymbolTable("");
        tab = w.addTab(loadImage("info.png"), loadImage("info_unselected.png"), AppUtils.scrambleString(""));
        Row videos = new Row();
        videos.add(new ActionButton("😎觀看安裝說明影片",
                new OpenVideoLinkAction()).setWidth(AppUtils.scaleValue(160)).setTopMargin(AppUtils.scaleValue(5)).setHeight(AppUtils.scaleValue(35)));
        videos.add(new ActionButton("😎觀看功能介紹影片",
                new OpenVideoLinkAction()).setWidth(AppUtils.scaleValue(160)).setTopMargin(AppUtils.scaleValue(5)).setHeight(AppUtils.scaleValue(35)));
        tab.add(videos);
        HtmlView help = new HtmlView(html);
        refreshables.add(help);
        tab.add(help);
        // 版本
        html = AppUtils.loadTemplateWithSymbolTable("revisions.html");
        tab = w.addTab(loadImage("revision.png"), loadImage("revision_unselected.png"), AppUtils.unscrambleToString(new byte[]{}));
        HtmlView rev = new HtmlView(html);
        refreshables.add(rev);
        tab.add(rev);
        // Base size of 460 by 560 before scaling, used both for the training layout and for the
        // shown dialog.
        Dimension size = new Dimension(AppUtils.scaleValue(460), AppUtils.scaleValue(560));
        // The training run stops after layout, so no warning timer is started and nothing is
        // saved.
        if (aotTraining) {
            window.layoutFor(size);
            return;
        }
        // The load error goes through a one-shot 500 ms Swing timer rather than an immediate
        // dialog, so the warning comes up after the settings window has started to show. loadError
        // is an effectively final copy that the lambda can capture.
        if (loadErr != null) {
            final IOException loadError = loadErr;
            Timer t = new Timer(500, event ->
                    Dialogs.showWarning(getWindow(), "", loadError.getMessage()));
            t.setRepeats(false);
            t.start();
        }
        // Only an OK result leads to saving; any other result leaves the stored settings as they
        // were.
        boolean ok = w.showDialog(size);
        if (ok) {
            String theme = (String) w.getValue("themeName");
            Font font = (Font) w.getValue("font");
            int dimensionPercentage = (Integer) w.getValue("dimensionPercentage");
            int candidateLines = (Integer) w.getValue("candidateLines");
            // Both enum values are rebuilt from the label strings that the choice controls hold.
            ShiftKey modeSwitchingKey = ShiftKey.fromLabel((String) w.getValue("modeSwitchingKey"));
            RememberMode rememberMode = RememberMode.fromLabel((String) w.getValue("languageMode"));
            // Maps the layout label back to its number using the same labels as the switch above;
            // any label that matches none of the three compared strings becomes 4.
            int layoutIndex;
            final String layoutName = (String) w.getValue("keyboardLayout");
            if (layoutName.equals("標準式（大千式）")) {
                layoutIndex = 1;
            } else if (layoutName.equals("")) {
                layoutIndex = 2;
            } else if (layoutName.equals("倚天26鍵（忘形26鍵）")) {
                layoutIndex = 3;
            } else {
                layoutIndex = 4;
            }
            boolean shiftKeyToMoveSelectedCandidate = (Boolean) w.getValue("shiftKeyToMoveSelectedCandidate");
            String layoutViKeys = (String) w.getValue("shiftViKeysLayout");
            // Splits the radio label back into two flags, so at most one of them is true and the
            // third choice gives false for both.
            boolean shiftViKeysToMoveSelectedCandidate = "[Shift]+[KJHL] 和 [Shift]+[EDSF]".equals(layoutViKeys);
            boolean shiftIkjlKeysToMoveSelectedCandidate = "[Shift]+[IKJL] 和 [Shift]+[EDSF]".equals(layoutViKeys);
            boolean punctuationTakeFullForm = (Boolean) w.getValue("outputFullShapePunctuation");
            boolean charTakeFullForm = w.getValue("inputInFullForm").equals("");
            boolean disableShiftSpace = (Boolean) w.getValue("disableShiftSpace");
            // The font is passed apart as name, size and style. updateSettings takes many
            // positional booleans in a row, so the argument order must follow its parameter list
            // exactly, because a swap would still compile.
            settings.updateSettings(theme, dimensionPercentage, font.getName(), font.getSize(), font.getStyle(),
                    candidateLines, layoutIndex, shiftKeyToMoveSelectedCandidate,
                    shiftViKeysToMoveSelectedCandidate, shiftIkjlKeysToMoveSelectedCandidate, punctuationTakeFullForm,
                    charTakeFullForm, true, modeSwitchingKey, disableShiftSpace, rememberMode);
        }
    }

    /**
     * Stores the sign-in button in loginButton so the failure paths can re-enable it later. The
     * action and its result listener both receive the tab they will rebuild.
     */
    private static void addLoggedOutSection(SettingsTab tab) {
        tab.add(new TextLabel(AppUtils.scrambleString("")).setTopMargin(AppUtils.scaleValue(5)));
        loginButton = new ActionButton(AppUtils.scrambleString(""),
                new SignInAction(tab),
                new SignInResultListener(tab));
        tab.add(loginButton.setWidth(AppUtils.scaleValue(130)).setTopMargin(AppUtils.scaleValue(5)));
        tab.add(new TextLabel(""));
        tab.add(new ActionButton("",
                new SignInHelpAction()).setWidth(AppUtils.scaleValue(180)).setTopMargin(AppUtils.scaleValue(5)));
    }

    /**
     * Hides the "win|" prefix that license requests add to account names, so an account stored as
     * "win|name" is shown as "name"; an account without the prefix is shown unchanged.
     */
    private static void addAccountRow(SettingsTab tab, String email) {
        String shownEmail = email.startsWith("win|") ? email.substring(4) : email;
        Row emailRow = new Row();
        emailRow.add(new TextLabel(AppUtils.scrambleString("") + shownEmail, (byte) 0).setTopMargin(AppUtils.scaleValue(5)).
                setWidth(AppUtils.scaleValue(220)).setWrapping(false).setColumnSpan(2));
        tab.add(emailRow);

        // The sign-out action gets the tab, which lets it replace the account rows with other
        // content.
        Row signOutRow = new Row();
        signOutRow.add(new ActionButton(AppUtils.scrambleString(""),
                new SignOutAction(tab)).setWidth(AppUtils.scaleValue(80)).setTopMargin(AppUtils.scaleValue(5)));
        tab.add(signOutRow);
    }

    /**
     * Adds a header, then rows of two equal-width buttons, each with its own action, and a final
     * tools row. Callers in this file add it only for a valid license or an active trial.
     */
    static void addContactImportSection(SettingsTab tab) {
        final int buttonWidth = AppUtils.scaleValue(188);
        tab.add(new SectionHeader());
        Row row = new Row();
        row.add(new ActionButton("匯入Google聯絡人姓名",
                new ContactNameImportAction(), (byte) 0)
                .setWidth(buttonWidth).setTopMargin(AppUtils.scaleValue(10)));
        row.add(new ActionButton("從用戶詞庫中刪除聯絡人",
                new ContactNameClearAction(), (byte) 0)
                .setWidth(buttonWidth).setTopMargin(AppUtils.scaleValue(10)));
        tab.add(row);

        row = new Row();
        row.add(new ActionButton("",
                new ImportTextWordsAction(), (byte) 0)
                .setWidth(buttonWidth).setTopMargin(AppUtils.scaleValue(10)));
        row.add(new ActionButton("",
                new ImportAndroidWordsAction(), (byte) 0)
                .setWidth(buttonWidth).setTopMargin(AppUtils.scaleValue(10)));
        tab.add(row);
        row = new Row();
        row.add(new ActionButton("匯出用戶詞庫檔\nuser_words_phrases.db",
                new ExportUserDbAction(), (byte) 0)
                .setWidth(buttonWidth).setTopMargin(AppUtils.scaleValue(10)));
        row.add(new ActionButton("匯入用戶詞庫檔\nuser_words_phrases.db",
                new ImportUserDbAction(), (byte) 0)
                .setWidth(buttonWidth).setTopMargin(AppUtils.scaleValue(10)));
        tab.add(row);
        tab.add(new TextLabel(""));
        row = new Row();
        row.add(new ActionButton("",
                new UserWordsToolsAction(), (byte) 0)
                .setWidth(buttonWidth).setTopMargin(AppUtils.scaleValue(10)));
        tab.add(row);
    }

    /**
     * File.delete reports failure by returning false instead of throwing, so a file that cannot be
     * removed is only logged and the caller carries on.
     */
    private static void deleteFile(File file) {
        if (!file.delete()) {
            log("Cannot delete: " + file.getAbsolutePath());
        }
    }

    /**
     * A null or whitespace-only configured address falls back to the built-in host.
     */
    private static String getServerHost() {
        if (serverAddress == null || serverAddress.trim().isEmpty()) {
            return "api.superkbd.com";
        } else {
            return serverAddress;
        }
    }

    /**
     * Falls back to port 81 when the setting is null, blank or not an integer. For example, "abc"
     * makes parseInt throw and yields 81, while "9000" yields 9000.
     */
    private static int getServerPort() {
        try {
            if (serverPort == null || serverPort.trim().isEmpty()) {
                return 81;
            } else {
                return Integer.parseInt(serverPort);
            }
        } catch (NumberFormatException ex) {
            return 81;
        }
    }

    // return ServerResponse, actual license type
    private static List<?> queryLicense(SettingsManager settings, int licenseType, UserInfo userInfo) throws IOException {
        // The returned list holds the parsed ServerResponse, or null when every try timed out,
        // followed by the license type as an Integer.
        Gson gson = getGson();
        // Adds the "win|" prefix unless it is already there, so a repeated call cannot double it.
        // The prefix is written into userInfo itself, so callers see the changed account
        // afterwards.
        if (userInfo.userAccount.startsWith("win|")) {
            // no-op
        } else {
            userInfo.userAccount = "win|" + userInfo.userAccount;
        }
        String data = gson.toJson(userInfo);
        // The host is resolved once per call; an unknown host throws IOException before any socket
        // is opened.
        InetAddress server = InetAddress.getByName(getServerHost());
        final DatagramSocket socket = new DatagramSocket();
        // Each receive waits at most 6 seconds, so three silent tries cost about 18 seconds before
        // the method returns.
        socket.setSoTimeout(6000);
        ServerResponse actualServerResponse = null;
        for (int retry = 0; retry < 3; ++retry) {
            // On each try the same JSON is scrambled again and sent as one datagram.
            byte[] sendData = AppUtils.scrambleToBytes(data);
            DatagramPacket sendPacket =
                    new DatagramPacket(sendData, sendData.length, server, getServerPort());
            log("Send data to " + getServerHost());
            log("data: " + data);
            log("Ciphered data len=" + sendData.length + ", " + Arrays.toString(sendData));
            socket.send(sendPacket);
            try {
                // Replies are received into a 4096-byte buffer, and DatagramSocket.receive drops
                // any bytes past that size. copyOf trims the buffer to the received length so the
                // unscrambler sees only the reply bytes.
                byte[] incomingData = new byte[4096];
                DatagramPacket incomingPacket =
                        new DatagramPacket(incomingData, incomingData.length);
                socket.receive(incomingPacket);
                incomingData = Arrays.copyOf(
                        incomingPacket.getData(),
                        incomingPacket.getLength());
                log("Ciphered data=" + Arrays.toString(incomingData));
                String serverResp = AppUtils.unscrambleToString(incomingData);
                log("Server response: " + serverResp);
                actualServerResponse = gson.fromJson(serverResp, ServerResponse.class);
                log("Server response: " + actualServerResponse);
                // Maps the reply to a license type: 3 when licensed, 2 when the trial has expired,
                // otherwise 1. The first reply is saved with its start date and ends the retries.
                if (actualServerResponse.validLicensed) {
                    licenseType = 3;
                } else if (actualServerResponse.trialPeriodExpired) {
                    licenseType = 2;
                } else {
                    licenseType = 1;
                }
                settings.saveLicense(userInfo.userAccount, actualServerResponse.startDate, licenseType);
                break;
            } catch (SocketTimeoutException ex) {
                log("Service response timeout");
                // After the third timeout, a caller-supplied type of 0 becomes 1 and is saved with
                // no start date. Any other caller type, for example a stored 3, is returned
                // unchanged and nothing is saved.
                if (retry == 2 && licenseType == 0) {
                    // in case server is not responding
                    licenseType = 1;
                    settings.saveLicense(userInfo.userAccount, null, 1);
                }
            }
        }
        socket.close();
        // Arrays.asList boxes licenseType as an Integer, which callers cast back when they read
        // the second element.
        return Arrays.asList(actualServerResponse, licenseType);
    }

    // Returns false only when the server refuses the activation code.
    static boolean registerLicense(
            SettingsManager settings, UserInfo userInfo, String activationCode) {
        // Marks the request as an activation and attaches the code before serialising, so both
        // fields go into the JSON. Unlike queryLicense, the request is sent once with no retry.
        userInfo.licenseRegisterRequest = true;
        userInfo.activationCode = activationCode;
        Gson gson = getGson();
        // Same prefix rule as queryLicense; the account saved below carries the prefix.
        if (userInfo.userAccount.startsWith("win|")) {
            // no-op
        } else {
            userInfo.userAccount = "win|" + userInfo.userAccount;
        }
        String data = gson.toJson(userInfo);
        DatagramSocket ds = null;
        try {
            InetAddress server =
                    InetAddress.getByName(getServerHost());
            byte[] sendData = AppUtils.scrambleToBytes(data);
            ds = new DatagramSocket();
            ds.setSoTimeout(6000);
            log("Send activation request");
            DatagramPacket sendPacket =
                    new DatagramPacket(sendData, sendData.length, server, getServerPort());
            ds.send(sendPacket);
            byte[] incomingData = new byte[4096];
            DatagramPacket incomingPacket =
                    new DatagramPacket(incomingData, incomingData.length);
            ds.receive(incomingPacket);
            incomingData = Arrays.copyOf(
                    incomingPacket.getData(),
                    incomingPacket.getLength());
            String serverResp = AppUtils.unscrambleToString(incomingData);
            log("Server response: " + serverResp);
            ServerResponse actualServerResponse = gson.fromJson(serverResp, ServerResponse.class);
            // A licensed reply saves type 3 and returns true. A refusal still saves the reply's
            // start date, with type 2 when the trial has expired or 1 otherwise, and returns
            // false.
            if (actualServerResponse.validLicensed) {
                settings.saveLicense(userInfo.userAccount, actualServerResponse.startDate, 3);
                return true;
            } else {
                log("Activation refused by the server");
                if (actualServerResponse.trialPeriodExpired) {
                    settings.saveLicense(userInfo.userAccount, actualServerResponse.startDate, 2);
                } else {
                    settings.saveLicense(userInfo.userAccount, actualServerResponse.startDate, 1);
                }
                return false;
            }
        } catch (SocketTimeoutException ex) {
            log("Activation response timeout");
        } catch (Exception ex) {
            log("Cannot register license: " + ex.getMessage());
        } finally {
            // The finally block closes the socket on every path, including both returns inside the
            // try.
            if (ds != null) ds.close();
        }
        return true;
    }

    /**
     * Every message from this class is written through FileLogger under the same tag.
     */
    private static void log(String msg) {
        FileLogger.logTagged("SettingsApp", msg);
    }

    // Single-instance lock; a second launch asks the running one to show up.
    private static boolean isAlreadyRunning() {
        // In the first instance acquireLock succeeds and registers a handler for messages from
        // later launches. When such a message arrives, the handler brings the window to the front
        // if it already exists.
        boolean someoneIsListening = false;
        try {
            JUnique.acquireLock("", dataBuf -> {
                if (window != null) {
                    log("");
                    window.bringToFront();
                }
                return null;
            });
        } catch (AlreadyLockedException ex) {
            someoneIsListening = true;
            log("I'm already running.");
        }
        if (someoneIsListening) {
            JUnique.sendMessage("", "showUp");
        }
        return someoneIsListening;
    }

    /**
     * The first argument chooses the path. "--aot-training" builds the window once without showing
     * it and exits. Otherwise the single-instance check, output redirection, proxy settings,
     * theme, background license check and modal window follow in that order, and the process exits
     * when the window closes.
     */
    public static void main(String args[]) {
        boolean aotTraining = args.length > 0 && "--aot-training".equals(args[0]);
        if (aotTraining) {
            try {
                initTheme();
                // invokeAndWait runs showSettings on the event thread and waits for it, so the
                // exit below only comes after the layout has finished or failed.
                SwingUtilities.invokeAndWait(() -> showSettings(true));
            } catch (Throwable t) {
                StringWriter sw = new StringWriter();
                t.printStackTrace(new PrintWriter(sw));
                log("AOT training run failed: " + sw);
            }
            // System.exit ends the process here, so the return after it is never reached.
            System.exit(0);
            return;
        }
        // Checked before any other setup, so a second launch only signals the running instance and
        // returns.
        if (isAlreadyRunning()) return;
        // A first argument of "development" switches SettingsManager to portable mode, which also
        // keeps console output on the real console below.
        if (args.length > 0 && args[0].equals("development")) {
            SettingsManager.portableMode = true;
        }
        // Route console output through DialogOutputStream unless in portable mode.
        if (!SettingsManager.portableMode) {
            try {
                // Failures while redirecting output are ignored, and the standard streams are then
                // left as they were.
                PrintStream ps = new PrintStream(new DialogOutputStream());
                System.setOut(ps);
                System.setErr(ps);
            } catch (Exception ignored) {}
        }
        // Load the proxy settings and the license server address.
        final SettingsManager settings = SettingsManager.getInstance();
        // The proxy properties are applied and the server address and port are stored before the
        // background thread starts, so the license query below already uses them.
        SocksProxySettings socks = settings.loadSocksSettings();
        SettingsManager.applySocksProperties(socks);
        serverAddress = socks.getTorrevexServerAddress();
        serverPort = socks.getTorrevexServerUdpPort();

        // The theme is set before any window is built, so every component is created with the
        // FlatLaf look.
        initTheme();
        // Verify license first.
        new Thread(() -> {
            try {
                // Runs off the event thread because queryLicense can block for about 18 seconds
                // when the server is silent, while the settings window opens meanwhile.
                SettingsManager manager = SettingsManager.getInstance();
                manager.loadLicense();
                UserInfo userInfo = new UserInfo();
                userInfo.torrevexVersion = "2.3.0";
                userInfo.arch = AppUtils.readProcessorArchitecture();
                userInfo.userAccount = manager.getUserName();
                userInfo.name = "";
                userInfo.machineId = "";
                userInfo.licenseRegisterRequest = false;
                // Passes the stored license type, so after three timeouts it is kept unless it was
                // 0.
                List<?> response = queryLicense(manager, manager.getLicenseType(), userInfo);
                ServerResponse serverResponse = (ServerResponse) response.get(0);
                int actualLicenseType = (Integer) response.get(1);
                // When the stored type was 3 and the query reports another type, the license is
                // saved again with that type and no start date.
                if (manager.getLicenseType() == 3 &&
                        actualLicenseType != 3) {
                    manager.saveLicense(userInfo.userAccount, null, actualLicenseType);
                }
                // The update prompt appears only when a reply arrived that names a version to
                // download. After a one-second pause, the yes/no question and the progress dialog
                // run on the event thread.
                if (serverResponse != null && serverResponse.latestVersionToDownload != null) {
                    AppUtils.sleepQuietly(1000L);
                    SwingUtilities.invokeLater(() -> {
                        if (Dialogs.askYesNo(getWindow(),
                                "", "" +
                                        serverResponse.latestVersionToDownload + "，是否下载？")) {
                            final MessageDialog progressDlg =
                                    new MessageDialog(getWindow(), MessageType.INFO, "超注音下載進度",
                                            "下載百分比：0%");
                            // The download runs on its own thread so the event thread stays free
                            // for the progress dialog while bytes arrive; the callback writes each
                            // new percentage into that dialog.
                            new Thread(() -> {
                                try {
                                    File newSetup = new File(System.getProperty("user.home"),
                                            "" +
                                                    serverResponse.latestVersionToDownload + "");
                                    log("Ready to download: " + newSetup.getAbsolutePath() +
                                            ", size=" + serverResponse.getDownloadFileSize());
                                    log("From URL: " + serverResponse.getDownloadURL());
                                    if (AppUtils.downloadFile(
                                            serverResponse.getDownloadFileSize(),
                                            serverResponse.getDownloadURL(), newSetup,
                                            percent -> progressDlg.setMessage("下載百分比：" + percent + "%"))) {
                                        log("Run " + newSetup.getAbsolutePath());
                                        // Runs the downloaded setup through cmd with the program's
                                        // root directory as working directory. A separate thread
                                        // then exits the process after two seconds, so this method
                                        // returns without waiting for the setup.
                                        Runtime.getRuntime().exec(
                                                new String[]{"cmd", "/c", newSetup.getAbsolutePath()},
                                                null,
                                                new File(SettingsManager.getInstance().getRootDir()));
                                        new Thread(() -> {
                                            AppUtils.sleepQuietly(2000L);
                                            System.exit(0);
                                        }).start();
                                    } else {
                                        // When downloadFile reports failure, the dialog shows a
                                        // message and waits until the user closes it.
                                        progressDlg.setMessage("");
                                        progressDlg.waitForClose();
                                    }
                                } catch (Exception ex) {
                                    // Any exception during download or launch puts its full stack
                                    // trace into the progress dialog instead of the log.
                                    StringWriter sw = new StringWriter();
                                    ex.printStackTrace(new PrintWriter(sw));
                                    progressDlg.setMessage("" + sw.toString());
                                    progressDlg.waitForClose();
                                }
                            }).start();
                            progressDlg.show();
                        }
                    });
                }
            } catch (IOException e) {
                // Only IOException from the license query is caught here and logged; the settings
                // window is unaffected either way.
                log("Failed to query license, " + e.getMessage());
            }
        }).start();
        try {
            // Blocks main until showSettings returns, which with the modal dialog means until the
            // window has been closed.
            SwingUtilities.invokeAndWait(() -> showSettings(false));
        } catch (Exception ex) {
            Throwable error = ex;
            // invokeAndWait wraps an exception thrown by showSettings in
            // InvocationTargetException; unwrapping it puts the real cause in the log.
            if (ex instanceof InvocationTargetException && ex.getCause() != null) {
                error = ex.getCause();
            }
            StringWriter sw = new StringWriter();
            error.printStackTrace(new PrintWriter(sw));
            log("Failed to open the settings window: " + sw);
            if (SettingsManager.portableMode) {
                error.printStackTrace();
            }
        }
        // Theme monitoring is stopped before System.exit ends the process.
        SystemTheme.stopMonitoring();
        System.exit(0);
    }

    /**
     * Applies the current system mode once, then registers a listener for later changes. The
     * listener reapplies the theme, refreshes all components through FlatLaf.updateUI, and then
     * reloads each registered HTML view.
     */
    private static void initTheme() {
        applyTheme(SystemTheme.isDark());
        SystemTheme.addListener(dark -> {
            applyTheme(dark);
            FlatLaf.updateUI();
            // Refresh documentations.
            for (HtmlView m : refreshables) {
                m.reload();
            }
        });
    }

    private static void applyTheme(boolean darkTheme) {
        // Clearing defaultFont first lets the theme setup recompute it. Without this, each switch
        // would enlarge the font again: a 13-point default would become 15 on the first switch and
        // 17 on the next, instead of staying at 15.
        UIManager.put("defaultFont", null);
        // Only the accent color comes from the system; FlatLaf gets null for every other name.
        FlatLaf.setSystemColorGetter(name -> {
            if ("accent".equals(name)) return SystemTheme.accentColor();
            return null;
        });
        if (darkTheme) {
            FlatMacDarkLaf.setup();
        } else {
            FlatMacLightLaf.setup();
        }
        // Enlarge the default font by two points.
        Font defFont = UIManager.getFont("defaultFont");
        // Falls back to the label font when the theme defines no defaultFont; if neither exists
        // the font is left unchanged.
        if (defFont == null) {
            defFont = UIManager.getFont("Label.font");
        }
        if (defFont != null) {
            UIManager.put("defaultFont", defFont.deriveFont(defFont.getSize() + 2f));
        }
    }

    /**
     * Performs sign-in and the license query on the calling thread, and that can block on the
     * network for several seconds. All tab and dialog changes are handed to the event thread
     * through invokeLater.
     */
    static void loadAccountSection(SettingsTab tab) {
        try {
            Userinfo userinfo = GoogleServices.loginAndGetUserInfo();
            // A null result or an unverified email counts as a failed sign-in: a warning is shown
            // and the sign-in button is enabled again.
            if (userinfo == null || !userinfo.isVerifiedEmail()) {
                log("Failed to sign in");
                SwingUtilities.invokeLater(() -> {
                    Dialogs.showWarning(getWindow(), AppUtils.scrambleString(""),
                            AppUtils.scrambleString(""));
                    loginButton.setButtonEnabled(true);
                });
            } else {
                log("Signed-in user:");
                log(userinfo.toPrettyString());
                SettingsManager settings = SettingsManager.getInstance();
                Date startDate = new Date();
                // The local license file gives the starting type for queryLicense, which is kept
                // if the server stays silent.
                int licenseType = settings.checkLicenseFile(userinfo.getEmail(), startDate);
                UserInfo userInfo = new UserInfo();
                userInfo.torrevexVersion = "2.3.0";
                userInfo.arch = AppUtils.readProcessorArchitecture();
                userInfo.userAccount = userinfo.getEmail();
                userInfo.name = userinfo.getName();
                // The machine id is sent with the query and reused below for the QR code and its
                // short form.
                userInfo.machineId = settings.getMachineId().toString();
                userInfo.licenseRegisterRequest = false;
                List<?> response = queryLicense(settings, licenseType, userInfo);
                int actualLicenseType = (Integer) response.get(1);
                SwingUtilities.invokeLater(() -> {
                    // logged in
                    tab.clear();
                    addAccountRow(tab, userinfo.getEmail());
                    // A licensed account gets the full import section. A trial account (type 1)
                    // with remaining time gets a countdown label and the import section. Any other
                    // case gets a single label and no import tools.
                    if (actualLicenseType == 3) {
                        tab.add(new TextLabel(AppUtils.scrambleString("")).setTopMargin(AppUtils.scaleValue(5)));
                        addContactImportSection(tab);
                    } else {
                        String trialTimeLeft = settings.getRemainingTrialMinutes();
                        if (actualLicenseType == 1 &&
                                trialTimeLeft != null) {
                            tab.add(new TextLabel(
                                    AppUtils.scrambleString("") +
                                            trialTimeLeft
                            ).setTopMargin(AppUtils.scaleValue(5)));
                            addContactImportSection(tab);
                        } else {
                            tab.add(new TextLabel(
                                    AppUtils.scrambleString("")).setTopMargin(AppUtils.scaleValue(5)));
                        }
                        tab.add(new TextLabel(""));
                        tab.add(new TextLabel(
                                AppUtils.unscrambleToString(new byte[]{})).setTopMargin(AppUtils.scaleValue(5)));
                        // QR code with the account and the machine ID.
                        String qrAccount = userinfo.getEmail();
                        if (!qrAccount.startsWith("win|")) {
                            qrAccount = "win|" + qrAccount;
                        }
                        LicenseQrContent qr = new LicenseQrContent(userinfo.getName()).account(qrAccount);
                        qr.machineId(userInfo.machineId);
                        int qrSize = AppUtils.scaleValue(180);
                        // The QR image is built with ZXing, with UTF-8 as the character set so
                        // non-ASCII names encode correctly, at a square size scaled from 180.
                        BufferedImage qrImage =
                                QrCodeBuilder.of(qr).withHint(
                                        EncodeHintType.CHARACTER_SET,
                                        "UTF-8").format(ImageFormat.PNG).size(qrSize, qrSize).build();
                        tab.add(new ImageView(qrImage));
                        // The short hash of the machine id is shown in the activation row next to
                        // the full QR code.
                        String machineIdShort = SettingsManager.shortHash(userInfo.machineId);
                        settingsValues.put(AppUtils.scrambleString(""), "");
                        tab.add(new LicenseActivationRow(
                                AppUtils.scrambleString(""),
                                AppUtils.scrambleString(""),
                                machineIdShort,
                                settings,
                                userinfo,
                                userInfo,
                                tab).setTopMargin(AppUtils.scaleValue(5)));
                    }
                    // refresh is called after all rows are added so the tab lays out its new
                    // content once.
                    tab.refresh();
                });
            }
        } catch (Exception ex) {
            // Any exception, including network errors from queryLicense, shows the reason with a
            // proxy hint and re-enables the sign-in button.
            log("Cannot login! " + ex.getMessage());
            SwingUtilities.invokeLater(() -> {
                Dialogs.showWarning(getWindow(), AppUtils.scrambleString(""),
                        "無法登入原因：" + ex.getMessage() +
                                "\n若在大陸地區使用科學上網，可能需要設定SOCKS代理伺服器。");
                loginButton.setButtonEnabled(true);
            });
        }
    }

    /**
     * Package-level wrapper around AppUtils.scaleValue.
     */
    static int scaleSize(int value) {
        return AppUtils.scaleValue(value);
    }

    /**
     * Package-level wrapper around addAccountRow.
     */
    static void addAccountInfo(SettingsTab tab, String email) {
        addAccountRow(tab, email);
    }

    /**
     * Package-level wrapper around addLoggedOutSection.
     */
    static void showLoggedOutSection(SettingsTab tab) {
        addLoggedOutSection(tab);
    }

    /**
     * Runs the whole import synchronously. Because the finally block runs on every path, the
     * method always ends by showing a result in the dialog and waiting for it to close, even after
     * the early return for zero names.
     */
    static void importContacts(MessageDialog dialog) {
        int totalCount = 0;
        String message = null;
        Dictionary dictionary = null;
        try {
            Set<String> names = GoogleServices.fetchContactNames();
            // With no names, the early return skips opening the dictionary; finally then finds it
            // null and shows the zero-count message.
            if (names.size() == 0) {
                message = "共匯入0個聯絡人。";
                return;
            }
            UserDataManager userData = UserDataManager.getInstance();
            SettingsManager settings = SettingsManager.getInstance();
            // The dictionary is prepared the same way in every import method here:
            // StateMachine.getInstance, then a WordComposer set as its clock, then ensureOpen
            // before any write.
            dictionary = Dictionary.create(settings, userData);
            StateMachine.getInstance(null, settings, null);
            dictionary.setClock(WordComposer.getInstance(
                    null, settings, userData));
            dictionary.ensureOpen();
            ImportResult result = ContactImporter.importNames(dictionary,
                    userData.getDatabase(), names,
                    new ContactImportProgressListener(dialog));
            totalCount = result.count;
            // Names with a character that has no reading are not imported; each one is logged, and
            // their number is added to the result message.
            for (String name : result.skipped) {
                log("No reading for every character of " + name + ", skipped");
            }
            log("Insert " + totalCount + " names into user_phrase* totally.");
            message = "" + totalCount + "";
            if (!result.skipped.isEmpty()) {
                // Some names have some character which has no reading.
                message += "" + result.skipped.size() + "個姓名含有查不到讀音的字，未匯入。";
            }
        } catch (Exception ex) {
            // The message is chosen by whether the exception text contains "timed out"; both
            // variants end with the proxy hint.
            if (ex.getMessage() != null && ex.getMessage().contains("timed out")) {
                message = "無法連線取得聯絡人。(" + ex.getMessage() +
                        ")\n若在大陸地區使用科學上網，可能需要設定SOCKS代理伺服器。";
            } else {
                message = "無法匯入聯絡人。(" + ex.getMessage() +
                        ")\n若在大陸地區使用科學上網，可能需要設定SOCKS代理伺服器。";
            }
        } finally {
            // The dictionary is closed before the dialog blocks, so it is not held open while the
            // result is on screen.
            if (dictionary != null) dictionary.close();
            if (message == null) {
                message = "" + totalCount + "";
            }
            dialog.setMessage(message);
            dialog.waitForClose();
        }
    }

    /**
     * Runs on the calling thread. It deletes rows of type 'C' from user_phrase and from
     * user_phrase_2 through user_phrase_8, eight tables in all, logging the count for each one.
     */
    static void clearContacts() {
        UserDataManager userData = UserDataManager.getInstance();
        SettingsManager settings = SettingsManager.getInstance();
        Dictionary dictionary = Dictionary.create(settings, userData);
        StateMachine.getInstance(null, settings, null);
        dictionary.setClock(WordComposer.getInstance(
                null, settings, userData));
        dictionary.ensureOpen();
        Database db = userData.getDatabase();
        int count =
                db.delete("user_phrase", "type='C'", null);
        log("Delete " + count + " contacts from user_phrase");
        for (int i = 2; i <= 8; ++i) {
            count =
                    db.delete(
                            "user_phrase_" + i, "type='C'", null);
            log("Delete " + count + " contacts from user_phrase_" + i);
        }
        dictionary.close();
    }

    /**
     * The file choice happens on the calling thread, and any error there simply returns. The
     * reading runs on a worker thread that reports through the dialog.
     */
    static void importTextWords() {
        String path;
        try {
            path = chooseFile("", "", "txt", null);
            if (path == null) {
                return;
            }
        } catch (Throwable ex) {
            return;
        }
        final MessageDialog dialog = new MessageDialog(getWindow(), MessageType.INFO, "匯入使用者詞彙",
                "讀取使用者詞彙...");
        new Thread(() -> {
            // The dialog is shown on the event thread, and the 50 ms sleep gives it a moment to
            // come up before work and messages begin.
            SwingUtilities.invokeLater(dialog::show);
            try {
                Thread.sleep(50L);
            } catch (InterruptedException ignored) {}
            if (!new File(path).exists()) {
                dialog.setMessage("" + path);
                dialog.waitForClose();
                return;
            }
            Dictionary dictionary = null;
            BufferedReader reader = null;
            // The log file name carries a timestamp, so each run writes a new file in the user
            // home; it is deleted when nothing failed.
            File logFile = new File(System.getProperty("user.home"),
                    "ImportLog" + AppUtils.currentTimestamp() + ".txt");
            FileWriter writer = null;
            int imported = 0;
            int failed = 0;
            String message = null;
            try {
                writer = new FileWriter(logFile);
                UserDataManager userData = UserDataManager.getInstance();
                SettingsManager settings = SettingsManager.getInstance();
                dictionary = Dictionary.create(settings, userData);
                StateMachine.getInstance(null, settings, null);
                dictionary.setClock(WordComposer.getInstance(null, settings, userData));
                dictionary.ensureOpen();
                // The text file is decoded as UTF-16. Java's UTF_16 charset reads a byte-order
                // mark if present and assumes big-endian when there is none.
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(path),
                        StandardCharsets.UTF_16));
                TextImportResult result = TextWordImporter.importWords(dictionary, reader,
                        new TextImportListener(dialog, writer));
                imported = result.imported;
                failed = result.failed;
            } catch (Exception ex) {
                log(ex.getMessage());
                try {
                    if (writer != null) {
                        message = "" + path + " (" + ex.getMessage() + ")";
                        writer.append(message).append("\r\n");
                        failed++;
                    }
                } catch (IOException ignored) {}
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignored) {}
                }
                // The writer is closed before the failure check so the log file can be deleted
                // when nothing failed.
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ignored) {}
                }
                if (dictionary != null) dictionary.close();
                if (failed == 0) {
                    deleteFile(logFile);
                }
                // A message set in the catch block takes precedence over the count summary; the
                // log path is appended whenever anything failed.
                if (message == null) {
                    message = "" + imported + ""
                            + (failed > 0 ? "" + failed + "個無法處理的項目。" : "");
                }
                if (failed > 0) {
                    message = message + "請參閱匯入日誌: " + logFile.getAbsolutePath();
                }
                dialog.setMessage(message);
                dialog.waitForClose();
            }
        }).start();
    }

    /**
     * Decrypts the chosen file into a temporary database in the user home, reads phrases and their
     * readings from it, and adds them to the user dictionary on a worker thread.
     */
    static void importAndroidWords() {
        String path;
        try {
            path = chooseFile("選擇使用者詞庫檔", "Android 詞庫檔 (*.czy)", "", null);
            if (path == null) {
                return;
            }
        } catch (Throwable ex) {
            return;
        }
        final MessageDialog dialog = new MessageDialog(getWindow(), MessageType.INFO, "匯入使用者詞彙",
                "讀取使用者詞彙...");
        new Thread(() -> {
            SwingUtilities.invokeLater(dialog::show);
            try {
                Thread.sleep(50L);
            } catch (InterruptedException ignored) {}
            File file = new File(path);
            if (!file.exists()) {
                dialog.setMessage("" + file);
                dialog.waitForClose();
                return;
            }
            Dictionary dictionary = null;
            File logFile = new File(System.getProperty("user.home"),
                    "ImportLog" + AppUtils.currentTimestamp() + ".txt");
            FileWriter writer = null;
            int imported = 0;
            int failed = 0;
            String message = null;
            File tempDb = null;
            DatabaseFile dbFile = null;
            Cursor cursor = null;
            try {
                writer = new FileWriter(logFile);
                UserDataManager userData = UserDataManager.getInstance();
                SettingsManager settings = SettingsManager.getInstance();
                dictionary = Dictionary.create(settings, userData);
                StateMachine.getInstance(null, settings, null);
                dictionary.setClock(WordComposer.getInstance(null, settings, userData));
                dictionary.ensureOpen();
                tempDb = new File(System.getProperty("user.home"),
                        "android_user_words_phrases_" + AppUtils.currentTimestamp() + "");
                // When decryption fails, the partly written temporary file is removed and the
                // dialog reports the failure; finally still closes the writer and dictionary and
                // deletes the temporary file again.
                if (!AppUtils.decryptFile(file, tempDb)) {
                    deleteFile(tempDb);
                    dialog.setMessage("");
                    dialog.waitForClose();
                    return;
                }
                dbFile = new DatabaseFile(tempDb);
                cursor = dbFile.query("");
                // Column 0 holds the phrase and columns 1 to length hold one reading per
                // character; a 3-character phrase reads columns 1, 2 and 3, each split into slots
                // by WordComposer.
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        String phrase = "";
                        try {
                            phrase = cursor.getString(0);
                            int length = phrase.length();
                            // Only phrases of 2 to 8 characters are added. A single character, an
                            // empty phrase, or anything longer than 8 is written to the log and
                            // counted as a failure.
                            if (length > 1 && length <= 8) {
                                char[][] readings = new char[length][];
                                for (int i = 0; i < length; i++) {
                                    readings[i] = WordComposer.splitToSlots(cursor.getString(i + 1));
                                }
                                dictionary.addUserPhrase(phrase, readings, "");
                                imported++;
                                // The progress text is updated only on every tenth phrase, for
                                // example at 10, 20 and 30.
                                if (imported % 10 == 0) {
                                    dialog.setMessage("" + imported + "): " + phrase);
                                }
                            } else {
                                if (phrase.length() > 8) {
                                    writer.append("").append(phrase).append("\r\n");
                                } else {
                                    writer.append("").append(phrase).append("\r\n");
                                }
                                failed++;
                            }
                        } catch (Exception ex) {
                            writer.append("").append(phrase).append("(")
                                    .append(ex.getMessage()).append(")\r\n");
                            failed++;
                        }
                        // moveToNext sits outside the per-row try, so a failing row cannot stall
                        // the cursor on the same position.
                        cursor.moveToNext();
                    }
                }
            } catch (Exception ex) {
                log(ex.getMessage());
                try {
                    if (writer != null) {
                        message = "" + file + " (" + ex.getMessage() + ")";
                        writer.append(message).append("\r\n");
                        failed++;
                    }
                } catch (IOException ignored) {}
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ignored) {}
                }
                // The dictionary is closed first, then the cursor and the database file, and only
                // then is the temporary copy deleted.
                if (dictionary != null) dictionary.close();
                if (cursor != null) cursor.close();
                if (dbFile != null) dbFile.close();
                if (tempDb != null) {
                    deleteFile(tempDb);
                }
                if (failed == 0) {
                    deleteFile(logFile);
                }
                if (message == null) {
                    message = "" + imported + "";
                }
                if (failed > 0) {
                    message = message + "請參閱匯入日誌: " + logFile.getAbsolutePath();
                }
                dialog.setMessage(message);
                dialog.waitForClose();
            }
        }).start();
    }

    /**
     * Runs on the calling thread. The user chooses a target directory, starting at the Downloads
     * folder, and the database is copied there as user_words_phrases.db.
     */
    static void exportUserDatabase() {
        String startDir = getDownloadsDirectory();
        final JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("選擇匯出目錄");
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (startDir != null) {
            File dir = new File(startDir);
            if (dir.isDirectory()) fc.setCurrentDirectory(dir);
        }
        String targetDir = fc.showOpenDialog(getWindow()) == JFileChooser.APPROVE_OPTION
                ? fc.getSelectedFile().getAbsolutePath() : null;
        if (targetDir == null) {
            return;
        }
        File target = new File(targetDir, "user_words_phrases.db");
        // An existing target file is overwritten only after the user confirms; declining ends the
        // export.
        if (target.exists() && !Dialogs.confirm(getWindow(),
                "匯出用戶詞庫檔",
                "" + target.getAbsolutePath() + "」已存在，確定要覆蓋嗎？")) {
            return;
        }
        File source = AppUtils.getMigratedFile("user_words_phrases.db");
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + source.getAbsolutePath());
             Statement statement = connection.createStatement()) {
            // The 5-second busy timeout lets VACUUM wait for another connection that holds a lock.
            // VACUUM compacts the file before it is copied, and a failure here is only logged
            // while the export goes on.
            statement.execute("PRAGMA busy_timeout=5000");
            statement.execute("VACUUM");
        } catch (Exception ex) {
            log("VACUUM " + source + " failed: " + ex.getMessage());
        }
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + source.getAbsolutePath())) {
            try (Statement statement = connection.createStatement()) {
                // Uses the sqlite-jdbc "backup to" command to copy the database to the target
                // path. Single quotes are doubled for SQL quoting, so a path like /x/O'Neil
                // becomes '/x/O''Neil'.
                statement.executeUpdate("backup to "
                        + "'" + target.getAbsolutePath().replace("'", "''") + "'");
                Dialogs.showInfo(getWindow(), "匯出用戶詞庫檔",
                        "已成功匯出至：\n" + target.getAbsolutePath());
            }
        } catch (Exception ex) {
            // Any failure while opening the database or running the backup is shown as an error
            // dialog, and the success message is skipped.
            Dialogs.showError(getWindow(), "匯出用戶詞庫檔",
                    "" + ex.getMessage());
        }
    }

    /**
     * Reads an unencrypted user phrase database chosen by the user and adds its phrases on a
     * worker thread, with the same column layout and length rules as the Android import.
     */
    static void importUserDatabase() {
        String path;
        try {
            path = chooseFile("選擇用戶詞庫檔", "", "", getDownloadsDirectory());
            if (path == null) {
                return;
            }
        } catch (Throwable ex) {
            return;
        }
        final MessageDialog dialog = new MessageDialog(getWindow(), MessageType.INFO, "匯入使用者詞彙",
                "讀取使用者詞彙...");
        new Thread(() -> {
            SwingUtilities.invokeLater(dialog::show);
            try {
                Thread.sleep(50L);
            } catch (InterruptedException ignored) {}
            File file = new File(path);
            if (!file.exists()) {
                dialog.setMessage("" + file);
                dialog.waitForClose();
                return;
            }
            Dictionary dictionary = null;
            File logFile = new File(System.getProperty("user.home"),
                    "ImportLog" + AppUtils.currentTimestamp() + ".txt");
            FileWriter writer = null;
            int imported = 0;
            int failed = 0;
            String message = null;
            DatabaseFile dbFile = null;
            Cursor cursor = null;
            try {
                writer = new FileWriter(logFile);
                UserDataManager userData = UserDataManager.getInstance();
                SettingsManager settings = SettingsManager.getInstance();
                dictionary = Dictionary.create(settings, userData);
                StateMachine.getInstance(null, settings, null);
                dictionary.setClock(WordComposer.getInstance(null, settings, userData));
                dictionary.ensureOpen();
                // The chosen file is opened directly with no temporary copy, so there is nothing
                // to delete afterwards.
                dbFile = new DatabaseFile(file);
                cursor = dbFile.query("");
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        String phrase = "";
                        try {
                            phrase = cursor.getString(0);
                            int length = phrase.length();
                            if (length > 1 && length <= 8) {
                                char[][] readings = new char[length][];
                                for (int i = 0; i < length; i++) {
                                    readings[i] = WordComposer.splitToSlots(cursor.getString(i + 1));
                                }
                                dictionary.addUserPhrase(phrase, readings, "");
                                imported++;
                                if (imported % 10 == 0) {
                                    dialog.setMessage("" + imported + "): " + phrase);
                                }
                            } else {
                                if (phrase.length() > 8) {
                                    writer.append("").append(phrase).append("\r\n");
                                } else {
                                    writer.append("").append(phrase).append("\r\n");
                                }
                                failed++;
                            }
                        } catch (Exception ex) {
                            writer.append("").append(phrase).append("(")
                                    .append(ex.getMessage()).append(")\r\n");
                            failed++;
                        }
                        cursor.moveToNext();
                    }
                }
            } catch (Exception ex) {
                log(ex.getMessage());
                try {
                    if (writer != null) {
                        message = "" + file + " (" + ex.getMessage() + ")";
                        writer.append(message).append("\r\n");
                        failed++;
                    }
                } catch (IOException ignored) {}
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ignored) {}
                }
                // Unlike the other imports, the dictionary is committed before closing, so phrases
                // added before an error are kept as well.
                if (dictionary != null) {
                    dictionary.commit();
                    dictionary.close();
                }
                if (cursor != null) cursor.close();
                if (dbFile != null) dbFile.close();
                if (failed == 0) {
                    deleteFile(logFile);
                }
                if (message == null) {
                    message = "" + imported + "";
                }
                if (failed > 0) {
                    message = message + "請參閱匯入日誌: " + logFile.getAbsolutePath();
                }
                dialog.setMessage(message);
                dialog.waitForClose();
            }
        }).start();
    }

    /**
     * Package-level entry to the tagged logger.
     */
    static void logMessage(String msg) {
        log(msg);
    }
}
