package tw.torrevex.winsrv;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Function;

import tw.torrevex.core.CandidateDropDownView;
import tw.torrevex.core.CandidateView;
import tw.torrevex.core.Context;
import tw.torrevex.core.Logger;
import tw.torrevex.dictionary.Dictionary;
import tw.torrevex.dictionary.GlyphFilter;
import tw.torrevex.dictionary.Phrase;
import tw.torrevex.dictionary.WordComposer;
import tw.torrevex.state.KeyEvent;
import tw.torrevex.state.StateMachine;
import tw.torrevex.windows.AppUtils;
import tw.torrevex.windows.FileLogger;
import tw.torrevex.windows.TorrevexSettings;
import tw.torrevex.windows.UserDataManager;

public final class ServerService implements Context {

    private static final String TAG = "ServerService";

    private final HeadlessCandidateView candidateView = new HeadlessCandidateView(this);

    private TorrevexSettings settings;
    private Logger log;
    private Reply currentReply;

    /** IME-mode state mirrored to the client. */
    private boolean chineseMode;
    private boolean fullShape;
    private boolean composing;
    private boolean hardShiftDown;
    /**
     * Tracks the most recently committed whole-presumed first candidate so that
     * repeated whole-presumed commits trigger learning.
     */
    private String lastCommittedFirstWholePresumedCandidate;

    /**
     * Builds the glyph checker for a font name. Defaults to the AWT-backed
     * {@link FontGlyphChecker}; tests can override it.
     */
    private Function glyphCheckerFactory =
            (Function<String, GlyphFilter>) fontName -> new FontGlyphChecker(fontName, AwtFontSet.INSTANCE);

    /** Font name the checker is currently built for; null = not yet refreshed. */
    private String glyphCheckerFont;

    /**
     * Update prompt state. {@link #getComposingTextForRow()} appends a prompt
     * to the live composing text.
     */
    private UpdateChecker updateChecker;

    private static final String PROMPT_NOT_AUTHENTICATED = "";
    private static final String PROMPT_TRIAL_EXPIRED = "";
    private static final String PROMPT_UPDATE_AVAILABLE = "";

    /** Initialize the engine. */
    public void initEngine() {
        // Logger
        log = FileLogger.instance;

        // Enable logging if the ini file asks for it
        FileLogger.setEnabled(isLoggingEnabledInIni());

        // Settings
        settings = TorrevexSettings.getInstance();
        try {
            settings.loadSettingsValueFromFile();
        } catch (Exception e) {
            log.debug(TAG, "loadSettingsValueFromFile failed", e);
        }

        Dictionary.autoStart = true;

        // Seed user dictionary if missing
        seedUserDictionaryIfMissing();

        // User data
        UserDataManager userDataManager = UserDataManager.getInstance();

        // Dictionary
        Dictionary dictionary = Dictionary.create(settings, userDataManager);
        try {
            dictionary.ensureOpen();
        } catch (Throwable t) {
            // Dictionary failures must never abort the server: continue degraded
            log.error(TAG, "Dictionary.checkAndOpen failed \u2014 continuing degraded", t);
        }

        // Input method subsystems
        StateMachine stateMachine = StateMachine.getInstance(this, settings, log);
        WordComposer.getInstance(this, settings, userDataManager);

        stateMachine.init();

        // Rare-character glyph filtering. Fail-open:
        // if the checker cannot be built, rare characters pass unfiltered.
        refreshGlyphChecker();

        // Restore mode from settings
        chineseMode = settings.isInitialChineseMode();
        fullShape = settings.isFullShape();
    }

    /** Swaps the glyph checker factory. Test seam — builds on the next refresh. */
    void setGlyphCheckerFactory(Function factory) {
        glyphCheckerFactory = factory;
        glyphCheckerFont = null;
    }

    /**
     * Rebuilds the glyph checker for the configured font when it has changed
     * (guarded by the tracked font name, so an unchanged font costs one string
     * comparison) and pushes it into both filtering components. Never throws:
     * if the checker cannot be built, null is pushed (fail-open).
     */
    void refreshGlyphChecker() {
        String fontName = settings.getFontName();
        if (fontName == null) {
            fontName = "";
        }
        if (fontName.equals(glyphCheckerFont)) {
            return;
        }
        glyphCheckerFont = fontName;
        GlyphFilter checker;
        try {
            checker = (GlyphFilter) glyphCheckerFactory.apply(fontName);
        } catch (RuntimeException | LinkageError t) {
            // Fail-open: rare characters simply stay unfiltered.
            log.debug(TAG, "glyph checker unavailable; rare characters are not filtered", t);
            checker = null;
        }
        if (Dictionary.instance != null) {
            Dictionary.instance.setGlyphFilter(checker);
        }
        if (WordComposer.instance != null) {
            WordComposer.instance.clearCache();
        }
        // Warm the font checker up on a daemon thread so the reply path
        // does not have to wait for it.
        if (checker instanceof FontGlyphChecker) {
            warmUp(((FontGlyphChecker) checker));
        }
    }

    private void warmUp(FontGlyphChecker checker) {
        Thread warmUp = new Thread(() -> {
            try {
                checker.warmUp();
            } catch (Throwable t) {
                log.debug(TAG, "font warm-up failed", t);
            }
        }, "GlyphCheckerWarmUp");
        warmUp.setDaemon(true);
        warmUp.start();
    }

    /** Returns whether the "log" key in the ini file's [options] section enables logging. */
    private static boolean isLoggingEnabledInIni() {
        File iniFile = new File(ServerEnv.getAppDataDirectory(), "");
        if (!iniFile.exists()) {
            return false;
        }
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(iniFile),
                        StandardCharsets.UTF_8))) {
            String line;
            boolean inOptionsSection = false;
            while ((line = reader.readLine()) != null) {
                String noSpaceLine = line.trim();
                if (noSpaceLine.isEmpty() || noSpaceLine.startsWith(";") || noSpaceLine.startsWith("#")) {
                    // Empty and comment lines are skipped, even inside the options section.
                    continue;
                }
                // Check if the line is a section header
                if (noSpaceLine.startsWith("[")) {
                    inOptionsSection = noSpaceLine.equalsIgnoreCase("[options]");
                    continue;
                }

                int indexOfEqualSign = noSpaceLine.indexOf('=');
                if (inOptionsSection && indexOfEqualSign > 0) {
                    String keyString = noSpaceLine.substring(0, indexOfEqualSign).trim();
                    if (keyString.equalsIgnoreCase("log")) {
                        String valueString = noSpaceLine.substring(indexOfEqualSign + 1).trim();
                        return valueString.equalsIgnoreCase("");
                    }
                }
            }
        } catch (Exception e) {
            // Ignore; fall through to default (no logging)
        }
        return false;
    }

    /** Copies user_words_phrases.db from program directory if missing in app data directory. */
    private void seedUserDictionaryIfMissing() {
        File userDbFile = AppUtils.getMigratedFile("user_words_phrases.db");
        if (userDbFile.exists()) {
            return;
        }
        File programDbFile = new File(ServerEnv.getProgramDirectory(), "user_words_phrases.db");
        if (!programDbFile.exists()) {
            return;
        }
        try {
            Files.copy(programDbFile.toPath(), userDbFile.toPath());
            log.info(TAG, "Seeded user dictionary from " + programDbFile);
        } catch (Exception e) {
            log.debug(TAG, "Cannot seed user dictionary", e);
        }
    }

    // --- Getters ---

    Logger log() {
        return log;
    }

    TorrevexSettings settings() {
        return settings;
    }

    HeadlessCandidateView candidateView() {
        return candidateView;
    }

    Reply currentReply() {
        return currentReply;
    }

    void setCurrentReply(Reply r) {
        this.currentReply = r;
    }

    boolean isChineseMode() {
        return chineseMode;
    }

    void setChineseMode(boolean b) {
        if (chineseMode != b && composing) {
            endCandidateView();
        }
        chineseMode = b;
        markModeChanged();
    }

    void switchBetweenChineseAndEnglishMode() {
        setChineseMode(!chineseMode);
        settings.setInitialChineseMode(chineseMode);
    }

    void switchToChineseMode() {
        setChineseMode(true);
        settings.setInitialChineseMode(true);
    }

    void switchToEnglishMode() {
        setChineseMode(false);
        settings.setInitialChineseMode(false);
    }

    void switchBetweenHalfAndFullShapeMode() {
        fullShape = !fullShape;
        settings.setFullShape(fullShape);
        markModeChanged();
    }

    void switchToHalfShapeMode() {
        fullShape = false;
        settings.setFullShape(false);
        markModeChanged();
    }

    void switchToFullShapeMode() {
        fullShape = true;
        settings.setFullShape(true);
        markModeChanged();
    }

    void switchBetweenTraditionalAndSimplifiedChinese() {
        settings.setTraditionalChinese(!settings.isTraditionalChinese());
        markModeChanged();
    }

    /**
     * Flags the current reply so the next message frame carries the mode
     * snapshot. No-op between commands (no current reply).
     */
    private void markModeChanged() {
        if (currentReply != null) {
            currentReply.withMode = true;
        }
    }

    boolean isComposing() {
        return composing;
    }

    void startComposition() {
        composing = true;
    }

    void endComposition() {
        if (composing) {
            composing = false;
            // Seed an empty-string compText so the reply signals the composing
            // buffer is known to be empty, rather than the "unchanged" null case.
            if (currentReply != null && currentReply.compText == null) {
                currentReply.compText = "";
            }
        }
    }

    /** Resets the composer, clears its cache and the composing text. */
    void clearComposingTextAndItsCache(WordComposer jcomposer) {
        jcomposer.reset(true);
        jcomposer.clearCache();
        clearComposingText();
    }

    /** Resets the keyboard composer and ends composition. */
    void resetComposition() {
        WordComposer jcomposer = WordComposer.instance;
        if (jcomposer != null) {
            jcomposer.reset(true);
        }
        composing = false;
        candidateView.endView();
    }

    /**
     * Ends the candidate view and clears the composing text, but only when
     * the view is visible or a composition is in progress.
     */
    void endCandidateView() {
        if (candidateView.isVisible() || composing) {
            candidateView.endView();
            clearComposingTextAndItsCache(WordComposer.instance);
            endComposition();
        }
    }

    boolean isCandidateViewVisible() {
        return candidateView.isVisible();
    }

    /** Injected update-check state. */
    void setUpdateChecker(UpdateChecker updateChecker) {
        this.updateChecker = updateChecker;
    }

    /**
     * Returns the current composing text plus any license or update
     * prompt.
     */
    String getComposingTextForRow() {
        WordComposer jcomposer = WordComposer.instance;
        String text = jcomposer != null ? jcomposer.getComposingText().toString() : "";
        boolean purchased = settings.isPurchased();
        boolean authenticated = purchased || settings.isUserAuthenticated();
        boolean expired = !purchased && authenticated
                && settings.isTrialPeriodExpired();
        boolean updateAvailable = updateChecker != null
                && updateChecker.isUpdatePending();
        return text + promptFor(purchased, authenticated, expired,
                updateAvailable);
    }

    /**
     * Pure prompt selection: license check first (not authenticated →
     * expired → update), an empty string when there is nothing to show.
     */
    static String promptFor(boolean purchased, boolean authenticated,
            boolean trialExpired, boolean updatePending) {
        if (!purchased) {
            if (!authenticated) {
                return AppUtils.scrambleString(PROMPT_NOT_AUTHENTICATED);
            }
            if (trialExpired) {
                return AppUtils.scrambleString(PROMPT_TRIAL_EXPIRED);
            }
        }
        if (updatePending) {
            return AppUtils.scrambleString(PROMPT_UPDATE_AVAILABLE);
        }
        return "";
    }

    public void pickCandidate(Phrase candidate) {
        final WordComposer jcomposer = WordComposer.instance;
        boolean wholePresumed = jcomposer.pick(candidate);
        if (wholePresumed) {
            CharSequence composedText = jcomposer.getComposedText();
            // Whether the candidate covers the whole composed text
            boolean typedLengthMatch = (candidate.text.length() == composedText.length());
            if (composedText.equals("") || composedText.equals("")) {
                jcomposer.clearHistory();
            } else {
                jcomposer.getHistory().add(composedText.toString());
            }

            if (!settings.isTraditionalChinese()) {
                composedText = Dictionary.instance.toSimplified(composedText);
            }

            endComposition();
            commitText(composedText);
            if (candidate.wholeGuess && typedLengthMatch) {
                // learn only when the same first candidate is committed again
                if (composedText.toString().equals(lastCommittedFirstWholePresumedCandidate)) {
                    jcomposer.learn();
                }
                lastCommittedFirstWholePresumedCandidate = composedText.toString();
            } else {
                jcomposer.learn();
                lastCommittedFirstWholePresumedCandidate = null;
            }
            jcomposer.reset(true);
            jcomposer.startAssociation();
            postUpdateCandidates();
        } else {
            setComposingText(jcomposer.getComposingText(), 1);
            postUpdateCandidates();
        }
    }

    void deleteUserPhrase(Phrase candidate) {
        Dictionary.instance.deleteUserPhrase(candidate);
        clearComposingTextAndItsCache(WordComposer.instance);
        endCandidateView();
    }

    // --- Context interface method implementations ---

    @Override
    public boolean isSoftOrHardKeyboardInChineseMode() {
        return chineseMode;
    }

    @Override
    public boolean isSoftKeyboardInChineseMode() {
        return chineseMode;
    }

    @Override
    public boolean isSoftKeyboardShiftOn() {
        return false;
    }

    @Override
    public boolean isInCapsLockMode() {
        return false;
    }

    @Override
    public boolean isPressedKeyOnHardKeyboard() {
        return true;
    }

    @Override
    public boolean canShowEnglishCandidate() {
        return false;
    }

    @Override
    public void setComposingText(CharSequence textStr, int newCursorPosition) {
        if (textStr.length() > 0) {
            composing = true;
        }
        if (currentReply != null) {
            currentReply.compText = textStr.toString();
            // The composing-text cursor is a character offset, not a UTF-8 byte offset.
            currentReply.compCursor = textStr.length();
        }
    }

    @Override
    public boolean beginBatchEdit() {
        return false;
    }

    @Override
    public boolean endBatchEdit() {
        return false;
    }

    @Override
    public void commitText(CharSequence textStr) {
        if (!(settings.isUserAuthenticated() && !settings.isTrialPeriodExpired())) {
            // commit only if the user is authenticated and the trial period has not ended
            return;
        }
        if (currentReply != null) {
            currentReply.appendCommit(textStr.toString());
        }
    }

    @Override
    public void commitTyped() {
        final WordComposer jcomposer = WordComposer.instance;
        CharSequence input = jcomposer.getTypedText();
        if (input.length() > 0) {
            endComposition();
            commitText(input.toString());
            // When input is in full form, reset the composer after committing.
            if (settings.isInputInFullForm()) {
                jcomposer.clearHistory();
            }
        }
        endCandidateView();
    }

    @Override
    public void clearComposingText() {
        setComposingText("", 0);
        composing = false;
    }

    @Override
    public void deleteNonComposingText() {
        // Desktop editors manage their own text — no-op
    }

    @Override
    public void processSuperscriptEnabler(KeyEvent keyEvent) {
        if (!candidateView.isVisible()) {
            return;
        }
        boolean shiftIkjlKeys = settings.isShiftIkjlKeysToMoveSelectedCandidate();

        String nav = null;
        switch (keyEvent.code) {
            case 33:
                nav = "pageUp";
                break;
            case 34:
                nav = "pageDown";
                break;
            case 35:
                nav = "lineEnd";
                break;
            case 36:
                nav = "lineStart";
                break;
            case 37:
            case 72:
            case 83:
            case 160:
            case 219:
                nav = "left";
                break;
            case 38:
            case 69:
                nav = "";
                break;
            case 39:
            case 70:
            case 76:
            case 161:
            case 221:
                nav = "right";
                break;
            case 40:
            case 68:
                nav = "down";
                break;
            case 73:
                if (shiftIkjlKeys) {
                    nav = "";
                }
                break;
            case 74:
                if (shiftIkjlKeys) {
                    nav = "left";
                } else {
                    nav = "down";
                }
                break;
            case 75:
                if (shiftIkjlKeys) {
                    nav = "down";
                } else {
                    nav = "";
                }
                break;
            default:
                break;
        }
        if (nav != null && currentReply != null) {
            currentReply.nav = nav;
        }
    }

    @Override
    public void commitPunctuation(CharSequence textStr) {
        commitText(textStr.toString());

        // Certain punctuation marks are committed a second time
        boolean isDoubledPunctuation = "".equals(textStr) ||
                "".equals(textStr);
        if (isDoubledPunctuation) {
            commitText(textStr.toString());
        }
    }

    @Override
    public void sendKeyChar(char key) {
        commitText(String.valueOf(key));
    }

    @Override
    public CharSequence getTextBeforeCursor(int n, int flags) {
        return null; // no access to text outside the composing text in desktop editors
    }

    @Override
    public void postUpdateCandidates() {
        final WordComposer jcomposer = WordComposer.instance;
        List list = jcomposer.getCandidates(999);
        if ((list == null) && jcomposer.isEmpty()) {
            endCandidateView();
            return;
        }
        candidateView.setCandidates(list, 0);
    }

    public void simulateKeyEventDownUp(int keyEventCode) {
        // No-op — no key synthesizer on desktop
    }

    public void setCandidatesViewShown(boolean shown) {
        if (!shown && currentReply != null && candidateView.isVisible()) {
            currentReply.candsAction = CandsAction.HIDE;
        }
    }

    public CharSequence getSelectedText(int flags) {
        return null; // no selection in desktop editors
    }

    @Override
    public void updateShiftKeyState() {
        // No shift state to update on desktop
    }

    public boolean deleteSurroundingText(int lengthBefore, int lengthAfter) {
        return false;
    }

    @Override
    public CandidateView getCandidateView() {
        return candidateView;
    }

    @Override
    public CandidateDropDownView getCandidateDropDownView() {
        return candidateView;
    }

    @Override
    public boolean isUsingTVRemoteController() {
        return false; // Desktop editors do not use a TV Remote Controller
    }

    @Override
    public boolean isHardShiftDown() {
        return hardShiftDown;
    }

    void setHardShiftDown(boolean hardShiftDown) {
        this.hardShiftDown = hardShiftDown;
    }

    @Override
    public boolean isFullShape() {
        return fullShape;
    }

    @Override
    public void refreshCandidates() {
        postUpdateCandidates();
    }

    /** Renders the input mode (Chinese, traditional, full shape) for the client. */
    JsonObject renderMode() {
        JsonObject mode = Json.object();
        mode.add("open", chineseMode);
        mode.add("trad", settings.isTraditionalChinese());
        mode.add("full", fullShape);
        return mode;
    }

    /** Renders the license state for the client. */
    JsonObject renderLicense() {
        JsonObject license = Json.object();
        boolean authenticated = settings.isUserAuthenticated();
        boolean expired = settings.isTrialPeriodExpired();
        license.add("", authenticated && !expired);
        license.add("trial", authenticated && !settings.isPurchased());
        license.add("", "");
        return license;
    }

    /** Renders the keyboard layout, candidate lines and font for the client. */
    JsonObject renderConfig() {
        JsonObject config = Json.object();
        config.add("layout", settings.getHardKeyboardLayout());
        config.add("lines", settings.getCandidateLines());
        config.add("font", settings.getFontName());
        config.add("fontSize", settings.getFontSize());
        return config;
    }

    /** Renders the theme for the client. */
    JsonObject renderTheme() {
        return ThemeSpec.render(settings);
    }

    /** Launches the SettingsApp GUI as a separate process. */
    void launchSettingsApp() {
        String appPath = ServerEnv.getSettingsAppPath();
        if (appPath == null || !new File(appPath).exists()) {
            if (currentReply != null) {
                currentReply.fail("SettingsApp not found");
            }
            return;
        }
        try {
            new ProcessBuilder(appPath).start();
        } catch (Exception e) {
            log.error(TAG, "Cannot launch SettingsApp", e);
            if (currentReply != null) {
                currentReply.fail("Cannot launch SettingsApp: " + e.getMessage());
            }
        }
    }
}
