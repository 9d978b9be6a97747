/*
 * Decides, for each key event a client session reports, whether the input method consumes it.
 * Consumed keys become events for the shared StateMachine or direct commits through ServerService.
 * handle accepts four actions (a test down, the real down, a test up and the real up), and the
 * session's KeyStroke list and flags carry each test verdict into the real phase, so a key already
 * judged in its test phase is not processed again. Key-down processing first deals with the
 * Chinese/English switching key, then filters the code through getKeyCodeToProcess. A nonzero
 * result goes to onKey, which maps it by keyboard layout and dispatches it, while a zero result
 * may still be committed as full-width or half-width text. The switching key is armed on key down
 * and acts on key up, so pressing another key in between cancels the switch.
 */
package tw.torrevex.winsrv;

import java.util.HashMap;
import java.util.Map;

import tw.torrevex.dictionary.WordComposer;
import tw.torrevex.state.AssociationState;
import tw.torrevex.state.CandidateState;
import tw.torrevex.state.ComposingState;
import tw.torrevex.state.IdleState;
import tw.torrevex.state.KeyEvent;
import tw.torrevex.state.State;
import tw.torrevex.state.StateMachine;
import tw.torrevex.state.SymbolState;
import tw.torrevex.windows.TorrevexSettings;
import tw.torrevex.windows.TorrevexSettings.ModeSwitchingKey;

/**
 * Per-session state lives in ClientSession and engine state in the static StateMachine.instance;
 * this class holds only the service and lookup tables built from constants.
 */
final class KeyHandler {

    /**
     * Modifier bit flags: each is a distinct power of two, so they combine with | and test with &,
     * e.g. MOD_SHIFT | MOD_LCTRL = 33.
     */
    static final int MOD_SHIFT = 1;
    static final int MOD_CONTROL = 2;
    static final int MOD_ALT = 4;
    static final int MOD_LSHIFT = 8;
    static final int MOD_RSHIFT = 16;
    static final int MOD_LCTRL = 32;
    static final int MOD_RCTRL = 64;

    private final ServerService service;

    /**
     * Maps a soft-keyboard character to the virtual key code it stands for; read by
     * getKeyCodeToProcess for packet input. Declared as a raw Map, so every get result is cast
     * where it is used.
     */
    private Map phoneticToKeyCode;
    private Map standardKeyCodeToPhoneticMap;
    private Map yitian41KeyCodeToPhoneticMap;
    /**
     * Stays null until createHalfToFullWidthMap runs on the first unconsumed key in full-shape
     * mode.
     */
    private Map halfToFullWidthMap;

    KeyHandler(ServerService service) {
        this.service = service;
        createKeyToPhoneticMap();
    }

    /**
     * An unrecognised action leaves eaten false, so the event is reported as not consumed and goes
     * on to Windows.
     */
    final boolean handle(ClientSession session, String action, int keyCode, char charTyped) {
        boolean eaten = false;
        switch (action) {
        case "test":
            eaten = onTestKeyDown(session, keyCode, charTyped);
            break;
        case "down":
            eaten = onKeyDown(session, keyCode, charTyped);
            break;
        case "testUp":
            eaten = onTestKeyUp(session, keyCode);
            break;
        case "up":
            eaten = onKeyUp(session, keyCode, charTyped);
            break;
        }
        return eaten;
    }

    // 傳回 true 表示 key down 事件已由輸入法處理完畢，勿再傳給 Windows
    private boolean onTestKeyDown(ClientSession session, int keyCode,
                                  char charTyped) {
        // A repeated test for a key already consumed answers true without calling processKeyDown,
        // so the engine does not receive the key twice.
        if (session.keyIsEatenOnTestKeyDown) {
            return true;
        }
        boolean eaten = processKeyDown(session, keyCode, charTyped);
        // The verdict is stored on the session's first stroke for this key, or on a new stroke, so
        // onKeyDown and onKeyUp can give the same answer later.
        ClientSession.KeyStroke ks = session.getFirstKeyStroke(keyCode);
        if (ks != null) {
            ks.eaten = eaten;
        } else {
            session.keyStrokes.add(new ClientSession.KeyStroke(keyCode,
                    System.currentTimeMillis(), eaten));
        }
        // keyIsEatenOnTestKeyDown carries the verdict to the real down; the other two fields carry
        // it to the test up of the same key.
        session.keyIsEatenOnTestKeyDown = eaten;
        session.lastKeyCodeOnTestKeyDown = keyCode;
        session.lastEatenOnTestKeyDown = eaten;
        return eaten;
    }

    private boolean onKeyDown(ClientSession session, int keyCode,
                              char charTyped) {
        ClientSession.KeyStroke ks = session.getFirstKeyStroke(keyCode);
        if (ks != null && !ks.eaten) {
            // test 未被輸入法吃掉時直接送出 down 事件
            return false;
        }
        boolean eaten;
        // A key consumed in its test phase has already been processed, so here it is only reported
        // as eaten. The flag is then cleared so the next key is judged afresh.
        if (session.keyIsEatenOnTestKeyDown) {
            eaten = true;
        } else {
            eaten = processKeyDown(session, keyCode, charTyped);
        }
        session.keyIsEatenOnTestKeyDown = false;
        if (ks != null) {
            ks.eaten = eaten;
        } else {
            session.keyStrokes.add(new ClientSession.KeyStroke(keyCode,
                    System.currentTimeMillis(), eaten));
        }
        return eaten;
    }

    // 傳回 true 表示 key up 事件已由輸入法處理完畢，勿再傳給 Windows
    private boolean onTestKeyUp(ClientSession session, int keyCode) {
        // processKeyUp runs even when its result is overridden below, because the mode switch
        // happens as its side effect.
        boolean eaten = processKeyUp(session, keyCode);
        // 同一個鍵在 test down 時記錄的 eaten 值優先
        if (keyCode == session.lastKeyCodeOnTestKeyDown) {
            // Resetting the remembered key code makes the override apply to only one test up per
            // test down.
            eaten = session.lastEatenOnTestKeyDown;
            session.lastKeyCodeOnTestKeyDown = 0;
        }
        // Stored so the following real up answers the same way without calling processKeyUp again.
        // A second call would find switchingKeyIsWatchingItsUp already cleared in any case.
        session.keyIsEatenOnTestKeyUp = eaten;
        session.keyIsEatenOnTestKeyDown = false;
        return eaten;
    }

    private boolean onKeyUp(ClientSession session, int keyCode, char charTyped) {
        ClientSession.KeyStroke ks;
        // 17 = VK_CONTROL
        if ((ks = session.dropFirstKeyStroke(keyCode)) == null
            && keyCode != 17) {
            // With no recorded stroke, the down was never seen, so it is processed here first;
            // Control is not replayed. Example: an up for key 65 with no stroke runs onKeyDown,
            // which appends a stroke that is dropped again at once, and a false result ends the
            // event as not consumed.
            boolean eaten = onKeyDown(session, keyCode, charTyped);
            ks = session.dropFirstKeyStroke(keyCode);
            if (!eaten) {
                return false;
            }
        }
        session.keyIsEatenOnTestKeyDown = false;
        // A consumed test up already did the work, so the real up only clears the flag.
        if (session.keyIsEatenOnTestKeyUp) {
            session.keyIsEatenOnTestKeyUp = false;
            return true;
        }
        boolean eaten = processKeyUp(session, keyCode);
        // The down's verdict wins over processKeyUp's result. Example: Shift is the switching key,
        // no test events are sent, and no candidate view is open. The down returns false and
        // stores eaten false. On the up, processKeyUp switches modes and returns true, yet false
        // is returned, so the Shift release still reaches Windows.
        return ks != null ? ks.eaten : eaten;
    }

    private boolean processKeyUp(ClientSession session, int keyCode) {
        // Switches only if the released key is the configured switching key and its down armed the
        // switch. The flag is cleared before switching, so a repeated up does nothing.
        if (isModeSwitchingKeyForKeyUp(session, keyCode)) {
            if (session.switchingKeyIsWatchingItsUp) {
                session.switchingKeyIsWatchingItsUp = false;
                service.switchBetweenChineseAndEnglishMode();
                return true;
            }
        }
        return false;
    }

    /**
     * 處理 key down 事件。
     *
     * @param keyCode the key code to process
     * @return true if the key stroke is processed, otherwise false
     */
    private boolean processKeyDown(ClientSession session, int keyCode,
                                   char charTyped) {
        TorrevexSettings settings = service.settings();
        // State classes read the service through this static field, so it is set before any engine
        // event is sent below.
        State.service = service;
        // While the candidate view is visible, the switching key is armed only when the engine is
        // composing Bopomofo. In that case it then goes on to be processed as an ordinary key.
        if (isModeSwitchingKey(session, keyCode)) {
            if (service.isCandidateViewVisible()) {
                final State mode =
                    StateMachine.instance
                        .getCurrentState();
                switch (settings.getModeSwitchingKey()) {
                case CAPS_LOCK:
                case CONTROL:
                    if (mode == ComposingState.INSTANCE) {
                        session.switchingKeyIsWatchingItsUp = true;
                    }
                    break;
                case SHIFT:
                case LEFT_SHIFT:
                case RIGHT_SHIFT:
                    // With this setting on, only left Shift arms the switch; without it any Shift
                    // does. In both cases the switch is armed only while composing.
                    if (settings.isShiftKeyToMoveSelectedCandidate()) {
                        if (session.leftShiftDown && mode == ComposingState.INSTANCE) {
                            session.switchingKeyIsWatchingItsUp = true;
                        }
                    } else if (mode == ComposingState.INSTANCE) {
                        session.switchingKeyIsWatchingItsUp = true;
                    }
                }
            } else {
                // 20 = VK_CAPITAL (Caps Lock)
                if (keyCode == 20) {
                    // Caps Lock sets the mode from session.capsLockOn rather than toggling it, so
                    // the mode follows the lock state.
                    if (session.capsLockOn) {
                        service.switchToChineseMode();
                    } else {
                        service.switchToEnglishMode();
                    }
                } else {
                    // 等放開時再切換中英模式
                    session.switchingKeyIsWatchingItsUp = true;
                }
                // Returning false lets the switching key reach Windows; only its release, through
                // processKeyUp, changes the mode.
                return false;
            }
        } else {
            // Any other key disarms the switch, so holding the switching key while typing another
            // key does not change mode on release.
            session.switchingKeyIsWatchingItsUp = false;
        }
        int keyCodeToProcess = getKeyCodeToProcess(session, keyCode, charTyped);
        boolean eaten = keyCodeToProcess != 0;
        if (eaten) {
            // Marks the key as consumed so a real down that follows does not run it again.
            session.keyIsEatenOnTestKeyDown = true;
            onKey(session, keyCodeToProcess, charTyped);
        } else {
            // An unhandled key first commits the pending composition, so the key acts after the
            // typed text. Control is excluded, so pressing it alone leaves the composition open.
            if (service.isComposing() && keyCode != 17) {
                service.commitTyped();
            }
            // Reached only for keys getKeyCodeToProcess declined. Shift+Space toggles the shape
            // and is consumed unless the setting disables it.
            if (session.shiftDown && keyCode == 32
                && !settings.isDisableShiftSpace()) {
                // 處理 Shift+Space 半全形模式切換
                service.switchBetweenHalfAndFullShapeMode();
                return true;
            }
            if (service.isFullShape()) {
                // 全形模式下輸出全形字元
                createHalfToFullWidthMap();
                // Ctrl+Space passes to Windows before the lookup. A character with no entry falls
                // through to the punctuation check below.
                if (charTyped == ' ' && session.controlDown) {
                    return false;
                }
                Character ch =
                    (Character)halfToFullWidthMap
                        .get(
                            charTyped);
                if (ch != null) {
                    service.commitText(String.valueOf(ch));
                    return true;
                }
            }
            // 軟鍵盤送來的全形標點，在未開啟輸出全形標點時轉為半形輸出
            String half =
                ",.?!@#$%^^&*()-_=+[]{}\\|;:/<>";
            String
                full =
                "，。？！＠＃＄％︿＾＆＊（）－＿＝＋［］｛｝＼｜；：／＜＞";
            int i;
            if (settings.isKeyFromSoftKeyboard()
                && !settings.isOutputFullShapePunctuation()
                && (i = full.indexOf(charTyped)) != -1) {
                service.commitText(String.valueOf(half.charAt(i)));
                return true;
            }
        }
        return eaten;
    }

    /**
     * Returns the code onKey should handle, or 0 to leave the key to Windows. Windows keys, any
     * key with Control held and every key outside Chinese mode yield 0.
     */
    private int getKeyCodeToProcess(ClientSession session, int keyCode,
                                    char charTyped) {
        int keyCodeToProcess;
        // 91, 92 = 左右 Windows 鍵
        if ((keyCode == 91
             || keyCode == 92)) {
            keyCodeToProcess = 0;
        } else if (session.controlDown) {
            keyCodeToProcess = 0;
        } else if (!service.isChineseMode()) {
            keyCodeToProcess = 0;
        } else {
            TorrevexSettings settings = service.settings();
            boolean isPagingChar =
                charTyped == '\uf003'
                || charTyped == '\uf004';
            // 231 = VK_PACKET，來自軟鍵盤的字元
            if ((keyCode & 0xFFFF) == 231) {
                // The soft-keyboard setting is refreshed on every key in Chinese mode, from the
                // packet here or from session.softKeyboardVisible below. processKeyDown reads it
                // later for punctuation conversion.
                settings.setKeyFromSoftKeyboard(true);
                // The typed character is turned back into a physical key code. Example: ' ' gives
                // 32.
                Integer vk =
                    ((Integer)phoneticToKeyCode.get(charTyped));
                // Both paging characters have entries in phoneticToKeyCode, so this branch yields
                // 34 or 33.
                if (isPagingChar) {
                    keyCodeToProcess = vk != null ? vk : 0;
                } else {
                    if (vk != null) {
                        keyCodeToProcess = vk;
                    } else {
                        // An unmapped packet character is not handled. A composition or candidate
                        // choice in progress is dropped, resetting both the state and
                        // WordComposer; other non-idle states are left alone.
                        keyCodeToProcess = 0;
                        State
                            mode =
                            StateMachine.instance.getCurrentState();
                        WordComposer composer =
                            WordComposer.instance;
                        if (mode != IdleState.INSTANCE) {
                            if (mode == ComposingState.INSTANCE) {
                                ComposingState.INSTANCE.reset();
                                composer.reset(true);
                            } else if (mode == CandidateState.INSTANCE) {
                                CandidateState.INSTANCE
                                    .reset();
                                composer.reset(true);
                            }
                        }
                    }
                }
            } else {
                settings.setKeyFromSoftKeyboard(session.softKeyboardVisible);
                // With the soft keyboard visible, physical digit keys and key 190 are left to
                // Windows.
                if (session.softKeyboardVisible
                    &&
                    ((keyCode >= 48 && keyCode <= 57)
                     || keyCode == 190)) {
                    keyCodeToProcess = 0;
                } else if (service.isComposing()) {
                    keyCodeToProcess = keyCode;
                } else {
                    // 27 = VK_ESCAPE，短時間內連按兩次
                    if (keyCode == 27
                        && session.lastEscTime != 0L) {
                        // Example: an Esc at time t stamps lastEscTime in onKey. A second Esc at
                        // t+200 ms returns 27, so onKey can switch modes. One at t+300 ms clears
                        // the stamp and, since 27 is not a candidate key, yields 0.
                        if (System.currentTimeMillis()
                            - session.lastEscTime < 250) {
                            return 27;
                        }
                        session.lastEscTime = 0L;
                    }
                    // Outside composition, only keys that can start input are handled: digits,
                    // letters and the listed punctuation codes. Others, such as Enter (13) or the
                    // arrows (37–40), go to Windows.
                    boolean isCandidateKey =
                        // 數字
                        (keyCode >= 48 && keyCode <= 57)
                        ||
                        // 英文字母
                        (keyCode >= 65 && keyCode <= 90
                        ) || keyCode == 189
                        || keyCode == 186
                        || keyCode == 191 || keyCode == 188
                        || keyCode == 220
                        || keyCode == 190
                        || keyCode == 222
                        || keyCode == 219
                        || keyCode == 221
                        || keyCode == 187
                        || keyCode == 192;
                    keyCodeToProcess = isCandidateKey ? keyCode : 0;
                }
            }
        }
        return keyCodeToProcess;
    }

    /**
     * ch is the layout's character for the key. In the Yitian 26 and Xushi layouts it is the typed
     * character, lowercased unless Shift is held. In the other layouts it is the typed character
     * when Shift is held, or else a lookup by key code, which is null for codes the table lacks.
     */
    private void onKey(ClientSession session, int keyCode, char charTyped) {
        TorrevexSettings settings = service.settings();
        boolean standard = settings.isStandardLayout(),
            yitian26 = settings.isYitian26Layout(),
            yitian41 = settings.isYitian41Layout(),
            xushi = settings.isXushiLayout();
        Character ch;
        if (yitian26 || xushi) {
            ch =
                session.shiftDown ? charTyped
                    : Character.toLowerCase(charTyped);
        } else if (yitian41) {
            ch =
                session.shiftDown ? (Character) charTyped
                    : (Character)yitian41KeyCodeToPhoneticMap
                        .get(keyCode);
        } else {
            ch =
                session.shiftDown ? (Character) charTyped
                    : (Character)standardKeyCodeToPhoneticMap
                        .get(keyCode);
        }
        // 16 = VK_SHIFT，分成 160 (左) 與 161 (右)
        if (keyCode == 16) {
            keyCode =
                session.leftShiftDown ? 160
                    : 161;
        }
        StateMachine
            engine =
            StateMachine.instance;
        State mode =
            engine.getCurrentState();
        // Shift+Space toggles the shape here only in the idle state; in other states the space
        // falls through to case 32 below.
        if ((mode
             ==
            IdleState.INSTANCE
             &&
            session.shiftDown && keyCode == 32
            &&
            !settings.isDisableShiftSpace())) {
            service.switchBetweenHalfAndFullShapeMode();
            return;
        }
        // 數字鍵盤 0-9 轉為一般數字鍵
        if (keyCode >= 96 && keyCode <= 105) {
            // Subtracting 48 turns 96–105 into 48–57, e.g. numpad 1 (97) becomes 49. ch was looked
            // up with the original code, so in the standard and Yitian 41 layouts without Shift it
            // is null, and handleCharacter receives the converted code.
            keyCode -= 48;
            // A navigation event with code 160 is sent first, and mode is re-read so the checks
            // below see the state it leaves behind.
            if (mode == ComposingState.INSTANCE) {
                engine.handle(new KeyEvent(KeyEvent.NAVIGATION, 160));
                mode =
                    engine.getCurrentState();
            }
        }
        // 119 = F8
        if (keyCode == 119) {
            service.switchBetweenTraditionalAndSimplifiedChinese();
            return;
        }
        if (session.shiftDown) {
            boolean viMove =
                settings.isShiftViKeysToMoveSelectedCandidate();
            boolean ikjlMove =
                settings.isShiftIkjlKeysToMoveSelectedCandidate();
            // With either setting on, Shift plus 68, 69, 70, 74, 75, 76 or 83 moves the selection;
            // 72 does so only with the vi setting, and 73 only with the ikjl setting. Outside
            // composition or candidate choice, these keys fall through and are typed as
            // characters.
            if (viMove || ikjlMove) {
                boolean isMoveKey = false;
                switch (keyCode) {
                case 68:
                case 69:
                case 70:
                case 74:
                case 75:
                case 76:
                case 83:
                    isMoveKey = true;
                    break;
                case 72:
                    isMoveKey = viMove;
                    break;
                case 73:
                    isMoveKey = ikjlMove;
                    break;
                }
                if (isMoveKey) {
                    if (mode == ComposingState.INSTANCE
                        || mode == CandidateState.INSTANCE) {
                        engine.handle(new KeyEvent(KeyEvent.NAVIGATION, keyCode));
                        return;
                    }
                }
            }
        }
        switch (keyCode) {
        case 8:
            engine.handle(
                new KeyEvent(KeyEvent.BACKSPACE, 0));
            break;
        case 13:
            // Enter is passed to the engine with 10 as its code rather than 13.
            engine.handle(
                new KeyEvent(KeyEvent.ENTER, 10));
            break;
        case 27:
            // 連按兩次 Esc 切換中英模式
            if (!WordComposer.instance.isEmpty() || mode == SymbolState.INSTANCE
                || mode == AssociationState.INSTANCE
                || mode == CandidateState.INSTANCE) {
                // Clearing also stamps the time, which arms a quick second Esc to switch modes.
                service.clearComposingTextAndItsCache(WordComposer.instance);
                service.endCandidateView();
                session.lastEscTime = System.currentTimeMillis();
                break;
            }
            // Without a stamp, an Esc with nothing to clear does nothing. With one, the mode is
            // switched and the stamp is cleared so a third Esc starts over.
            if (session.lastEscTime == 0L) {
                break;
            }
            service.switchBetweenChineseAndEnglishMode();
            session.lastEscTime = 0;
            break;
        case 32:
            engine.handle(
                new KeyEvent(KeyEvent.PHONETIC, 32));
            break;
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
            engine.handle(new KeyEvent(KeyEvent.NAVIGATION, keyCode));
            break;
        case 46:
        case 93:
            // Delete and key 93 only set the current reply's menu to "del" when a reply exists; no
            // engine event is sent.
            if (service.currentReply() != null) {
                service.currentReply().menu = "del";
            }
            break;
        case 160:
        case 161:
            // Without the setting there is no break, so Shift codes 160 and 161 fall into the
            // default case, where they are not among the character codes and are not typed.
            if (settings.isShiftKeyToMoveSelectedCandidate()) {
                engine.handle(new KeyEvent(KeyEvent.NAVIGATION, keyCode));
                break;
            }
        default:
            // The key with code 222 is sent to the engine as a symbol-list event only in the shift state each
            // layout uses for it, and composition is started first if needed.
            if ((keyCode
                 ==
                222
                 &&
                ((standard && !session.shiftDown)
                 ||
                 (yitian41 && session.shiftDown)
                 ||
                 (yitian26 && !session.shiftDown)
                 ||
                 (xushi && !session.shiftDown)))) {
                if (!service.isComposing()) {
                    service.startComposition();
                }
                engine.handle(
                    new KeyEvent(KeyEvent.SYMBOL_LIST, 0));
                break;
            }
            // In candidate and association states, a superscript key selects an entry before any
            // character handling.
            if ((
                    mode
                    ==
                    CandidateState
                        .
                        INSTANCE
                    ||
                    mode
                    ==
                    AssociationState
                        .
                        INSTANCE
                )) {
                HeadlessCandidateView cv =
                    service
                        .candidateView();
                // While choosing a candidate or an associated word, a superscript key picks it, and it also
                // cancels any pending mode switch.
                if (cv.isKeyOneOfSuperscripts(keyCode)) {
                    session.switchingKeyIsWatchingItsUp = false;
                    engine.handle(
                        new KeyEvent(KeyEvent.SUPERSCRIPT, keyCode));
                    break;
                }
                // While choosing a candidate, character keys are ignored.
                if (mode == CandidateState.INSTANCE && ((CandidateState) mode).isIgnoringCharacterKeys()) {
                    break;
                }
            }
            // Matches the candidate keys of getKeyCodeToProcess except 219 and 221, which have
            // their own case.
            boolean isCharacterKey =
                (keyCode >= 48 && keyCode <= 57)
                || (keyCode >= 65 && keyCode <= 90)
                || keyCode == 189
                || keyCode == 186
                || keyCode == 191
                || keyCode == 188
                || keyCode == 220
                || keyCode == 190
                || keyCode == 187
                || keyCode == 222
                || keyCode == 192;
            if (isCharacterKey) {
                // The layout character is sent when there is one; otherwise the raw key code is
                // used. Example: key 187 has no entry in the standard table, so 187 is passed.
                handleCharacter(session, ch != null ? ch.charValue()
                                : keyCode, charTyped);
            }
            break;
        case 219:
        case 221:
            // The bracket keys go to the engine as navigation events when Shift is not held and the
            // engine is composing or choosing a candidate. Otherwise they are typed as characters.
            if (!session.shiftDown && (mode == ComposingState.INSTANCE
                                       || mode == CandidateState.INSTANCE)) {
                engine.handle(new KeyEvent(KeyEvent.NAVIGATION, keyCode));
            } else {
                handleCharacter(session, ch != null ? ch.charValue() : keyCode,
                                charTyped);
            }
            break;
        }
    }

    /**
     * keyCode holds the layout character from onKey when one exists, so the char cast below reads
     * that character. The event carries both it and charTyped.
     */
    private void handleCharacter(ClientSession session, int keyCode,
                                 char charTyped) {
        TorrevexSettings settings = service.settings();
        boolean phonetic;
        // The Yitian 26 layout counts any unshifted letter as phonetic. Xushi does the same but
        // leaves out q. Other layouts ask WordComposer.isBopomofo about the mapped character.
        if (settings.isYitian26Layout()) {
            // These layouts test charTyped, not keyCode, so Shift alone decides: a shifted letter
            // goes out as a CHARACTER event.
            phonetic =
                !session.shiftDown
                && (
                    (charTyped >= 'a' && charTyped <= 'z')
                    ||
                    (charTyped >= 'A'
                     && charTyped <= 'Z'));
        } else if (settings.isXushiLayout()) {
            phonetic =
                !session.shiftDown
                && (
                    (charTyped >= 'a' && charTyped <= 'z'
                     && charTyped != 'q')
                    ||
                    (charTyped >= 'A'
                     && charTyped <= 'Z' && charTyped != 'Q'));
        } else {
            // In the standard and Yitian 41 layouts, an unshifted mapped key arrives as its table
            // character; with Shift it arrives as charTyped.
            phonetic =
                WordComposer
                    .
                    isBopomofo(
                        (char)keyCode);
        }
        StateMachine
            .instance.handle(
            new KeyEvent(
                phonetic ? KeyEvent.PHONETIC
                    : KeyEvent.CHARACTER, keyCode, charTyped));
    }

    /**
     * Shift (16) is first resolved to 160 or 161 from session.leftShiftDown so the left and right
     * settings can match. Control counts only without Shift, and every Shift variant counts only
     * without Control.
     */
    private boolean isModeSwitchingKey(ClientSession session, int keyCode) {
        TorrevexSettings settings = service.settings();
        ModeSwitchingKey key = settings.getModeSwitchingKey();
        int kc =
            keyCode == 16 ? (session.leftShiftDown
                             ? 160 : 161)
                : keyCode;
        switch (key) {
        case CAPS_LOCK:
            return kc == 20;
        case CONTROL:
            return kc == 17 && !session.shiftDown;
        case LEFT_SHIFT:
            return
                kc == 160
                && !session.controlDown;
        case RIGHT_SHIFT:
            return
                kc == 161
                && !session.controlDown;
        case SHIFT:
        default:
            return (kc == 16 || kc == 160
                             || kc == 161) && !session.controlDown;
        }
    }

    /**
     * Unlike isModeSwitchingKey, Shift codes are not resolved to a side, so for any of the three
     * Shift settings a release of 16, 160 or 161 matches. processKeyUp still switches only if the
     * down armed switchingKeyIsWatchingItsUp.
     */
    private boolean isModeSwitchingKeyForKeyUp(ClientSession session,
            int keyCode) {
        TorrevexSettings
            settings =
            service.settings();
        ModeSwitchingKey
            key =
            settings.getModeSwitchingKey();
        switch (key) {
        case SHIFT:
        case LEFT_SHIFT:
        case RIGHT_SHIFT:
            return (keyCode == 16 || keyCode == 160
                    || keyCode == 161)
                   && !session.controlDown;
        case CAPS_LOCK:
            return keyCode == 20;
        case CONTROL:
            return
                keyCode == 17
                && !session.shiftDown;
        default:
            return
                (
                    keyCode == 16
                    || keyCode == 160
                    || keyCode == 161)
                && !session.controlDown;
        }
    }

    /**
     * phoneticToKeyCode and standardKeyCodeToPhoneticMap hold the same 41 key/character pairs in
     * opposite directions, and phoneticToKeyCode adds space and the two paging characters.
     * yitian41KeyCodeToPhoneticMap also has 41 entries with its own arrangement, and it uses codes
     * 222 and 187, which the standard table lacks.
     */
    private void createKeyToPhoneticMap() {
        phoneticToKeyCode = new HashMap<Character, Integer>();
        phoneticToKeyCode.put((char) 0x3105, 49);
        phoneticToKeyCode.put((char) 0x3106, 81);
        phoneticToKeyCode.put((char) 0x3107, 65);
        phoneticToKeyCode.put((char) 0x3108, 90);
        phoneticToKeyCode.put((char) 0x3109, 50);
        phoneticToKeyCode.put((char) 0x310a, 87);
        phoneticToKeyCode.put((char) 0x310b, 83);
        phoneticToKeyCode.put((char) 0x310c, 88);
        phoneticToKeyCode.put((char) 0x02c7, 51);
        phoneticToKeyCode.put((char) 0x310d, 69);
        phoneticToKeyCode.put((char) 0x310e, 68);
        phoneticToKeyCode.put((char) 0x310f, 67);
        phoneticToKeyCode.put((char) 0x02cb, 52);
        phoneticToKeyCode.put((char) 0x3110, 82);
        phoneticToKeyCode.put((char) 0x3111, 70);
        phoneticToKeyCode.put((char) 0x3112, 86);
        phoneticToKeyCode.put((char) 0x3113, 53);
        phoneticToKeyCode.put((char) 0x3114, 84);
        phoneticToKeyCode.put((char) 0x3115, 71);
        phoneticToKeyCode.put((char) 0x3116, 66);
        phoneticToKeyCode.put((char) 0x02ca, 54);
        phoneticToKeyCode.put((char) 0x3117, 89);
        phoneticToKeyCode.put((char) 0x3118, 72);
        phoneticToKeyCode.put((char) 0x3119, 78);
        phoneticToKeyCode.put((char) 0x02d9, 55);
        phoneticToKeyCode.put((char) 0x3127, 85);
        phoneticToKeyCode.put((char) 0x3128, 74);
        phoneticToKeyCode.put((char) 0x3129, 77);
        phoneticToKeyCode.put((char) 0x311a, 56);
        phoneticToKeyCode.put((char) 0x311b, 73);
        phoneticToKeyCode.put((char) 0x311c, 75);
        phoneticToKeyCode.put((char) 0x311d, 188);
        phoneticToKeyCode.put((char) 0x311e, 57);
        phoneticToKeyCode.put((char) 0x311f, 79);
        phoneticToKeyCode.put((char) 0x3120, 76);
        phoneticToKeyCode.put((char) 0x3121, 190);
        phoneticToKeyCode.put((char) 0x3122, 48);
        phoneticToKeyCode.put((char) 0x3123, 80);
        phoneticToKeyCode.put((char) 0x3124, 186);
        phoneticToKeyCode.put((char) 0x3125, 191);
        phoneticToKeyCode.put((char) 0x3126, 189);
        phoneticToKeyCode.put(' ', 32);
        // 軟鍵盤的翻頁字元對應到 Page Down / Page Up
        phoneticToKeyCode.put('\uf003', 34);
        phoneticToKeyCode.put('\uf004', 33);
        standardKeyCodeToPhoneticMap =
            new HashMap<Integer, Character>();
        standardKeyCodeToPhoneticMap.put(49, (char) 0x3105);
        standardKeyCodeToPhoneticMap.put(81, (char) 0x3106);
        standardKeyCodeToPhoneticMap.put(65, (char) 0x3107);
        standardKeyCodeToPhoneticMap.put(90, (char) 0x3108);
        standardKeyCodeToPhoneticMap.put(50, (char) 0x3109);
        standardKeyCodeToPhoneticMap.put(87, (char) 0x310a);
        standardKeyCodeToPhoneticMap.put(83, (char) 0x310b);
        standardKeyCodeToPhoneticMap.put(88, (char) 0x310c);
        standardKeyCodeToPhoneticMap.put(51, (char) 0x02c7);
        standardKeyCodeToPhoneticMap.put(69, (char) 0x310d);
        standardKeyCodeToPhoneticMap.put(68, (char) 0x310e);
        standardKeyCodeToPhoneticMap.put(67, (char) 0x310f);
        standardKeyCodeToPhoneticMap.put(52, (char) 0x02cb);
        standardKeyCodeToPhoneticMap.put(82, (char) 0x3110);
        standardKeyCodeToPhoneticMap.put(70, (char) 0x3111);
        standardKeyCodeToPhoneticMap.put(86, (char) 0x3112);
        standardKeyCodeToPhoneticMap.put(53, (char) 0x3113);
        standardKeyCodeToPhoneticMap.put(84, (char) 0x3114);
        standardKeyCodeToPhoneticMap.put(71, (char) 0x3115);
        standardKeyCodeToPhoneticMap.put(66, (char) 0x3116);
        standardKeyCodeToPhoneticMap.put(54, (char) 0x02ca);
        standardKeyCodeToPhoneticMap.put(89, (char) 0x3117);
        standardKeyCodeToPhoneticMap.put(72, (char) 0x3118);
        standardKeyCodeToPhoneticMap.put(78, (char) 0x3119);
        standardKeyCodeToPhoneticMap.put(55, (char) 0x02d9);
        standardKeyCodeToPhoneticMap.put(85, (char) 0x3127);
        standardKeyCodeToPhoneticMap.put(74, (char) 0x3128);
        standardKeyCodeToPhoneticMap.put(77, (char) 0x3129);
        standardKeyCodeToPhoneticMap.put(56, (char) 0x311a);
        standardKeyCodeToPhoneticMap.put(73, (char) 0x311b);
        standardKeyCodeToPhoneticMap.put(75, (char) 0x311c);
        standardKeyCodeToPhoneticMap.put(188, (char) 0x311d);
        standardKeyCodeToPhoneticMap.put(57, (char) 0x311e);
        standardKeyCodeToPhoneticMap.put(79, (char) 0x311f);
        standardKeyCodeToPhoneticMap.put(76, (char) 0x3120);
        standardKeyCodeToPhoneticMap.put(190, (char) 0x3121);
        standardKeyCodeToPhoneticMap.put(48, (char) 0x3122);
        standardKeyCodeToPhoneticMap.put(80, (char) 0x3123);
        standardKeyCodeToPhoneticMap.put(186, (char) 0x3124);
        standardKeyCodeToPhoneticMap.put(191, (char) 0x3125);
        standardKeyCodeToPhoneticMap.put(189, (char) 0x3126);
        yitian41KeyCodeToPhoneticMap =
            new HashMap<Integer, Character>();
        yitian41KeyCodeToPhoneticMap.put(49, (char) 0x02d9);
        yitian41KeyCodeToPhoneticMap.put(50, (char) 0x02ca);
        yitian41KeyCodeToPhoneticMap.put(51, (char) 0x02c7);
        yitian41KeyCodeToPhoneticMap.put(52, (char) 0x02cb);
        yitian41KeyCodeToPhoneticMap.put(66, (char) 0x3105);
        yitian41KeyCodeToPhoneticMap.put(80, (char) 0x3106);
        yitian41KeyCodeToPhoneticMap.put(77, (char) 0x3107);
        yitian41KeyCodeToPhoneticMap.put(70, (char) 0x3108);
        yitian41KeyCodeToPhoneticMap.put(68, (char) 0x3109);
        yitian41KeyCodeToPhoneticMap.put(84, (char) 0x310a);
        yitian41KeyCodeToPhoneticMap.put(78, (char) 0x310b);
        yitian41KeyCodeToPhoneticMap.put(76, (char) 0x310c);
        yitian41KeyCodeToPhoneticMap.put(86, (char) 0x310d);
        yitian41KeyCodeToPhoneticMap.put(75, (char) 0x310e);
        yitian41KeyCodeToPhoneticMap.put(72, (char) 0x310f);
        yitian41KeyCodeToPhoneticMap.put(71, (char) 0x3110);
        yitian41KeyCodeToPhoneticMap.put(55, (char) 0x3111);
        yitian41KeyCodeToPhoneticMap.put(67, (char) 0x3112);
        yitian41KeyCodeToPhoneticMap.put(188, (char) 0x3113);
        yitian41KeyCodeToPhoneticMap.put(190, (char) 0x3114);
        yitian41KeyCodeToPhoneticMap.put(191, (char) 0x3115);
        yitian41KeyCodeToPhoneticMap.put(74, (char) 0x3116);
        yitian41KeyCodeToPhoneticMap.put(186, (char) 0x3117);
        yitian41KeyCodeToPhoneticMap.put(222, (char) 0x3118);
        yitian41KeyCodeToPhoneticMap.put(83, (char) 0x3119);
        yitian41KeyCodeToPhoneticMap.put(69, (char) 0x3127);
        yitian41KeyCodeToPhoneticMap.put(88, (char) 0x3128);
        yitian41KeyCodeToPhoneticMap.put(85, (char) 0x3129);
        yitian41KeyCodeToPhoneticMap.put(65, (char) 0x311a);
        yitian41KeyCodeToPhoneticMap.put(79, (char) 0x311b);
        yitian41KeyCodeToPhoneticMap.put(82, (char) 0x311c);
        yitian41KeyCodeToPhoneticMap.put(87, (char) 0x311d);
        yitian41KeyCodeToPhoneticMap.put(73, (char) 0x311e);
        yitian41KeyCodeToPhoneticMap.put(81, (char) 0x311f);
        yitian41KeyCodeToPhoneticMap.put(90, (char) 0x3120);
        yitian41KeyCodeToPhoneticMap.put(89, (char) 0x3121);
        yitian41KeyCodeToPhoneticMap.put(56, (char) 0x3122);
        yitian41KeyCodeToPhoneticMap.put(57, (char) 0x3123);
        yitian41KeyCodeToPhoneticMap.put(48, (char) 0x3124);
        yitian41KeyCodeToPhoneticMap.put(189, (char) 0x3125);
        yitian41KeyCodeToPhoneticMap.put(187, (char) 0x3126);
    }

    /**
     * Later calls return at once. Each half-width digit, letter, listed punctuation mark and space
     * maps to its counterpart, and each counterpart maps to itself, so a character already in
     * full-width form is committed unchanged.
     */
    private void createHalfToFullWidthMap() {
        if (halfToFullWidthMap == null) {
            halfToFullWidthMap =
                new HashMap((36 + 33) << 1);
            // '０' + i yields the full-width digit at the same offset, e.g. i = 3 pairs '3' with
            // '３'; the letter loops below work the same way.
            for (int i = 0; i <= '9' - '0'; i++) {
                halfToFullWidthMap
                    .put(
                        (char)('0' + i),
                        (char)
                            ('０' + i));
                halfToFullWidthMap
                    .put(
                        (char)('０' + i),
                        (char)
                            ('０' + i));
            }
            for (int i = 0; i <= 'z' - 'a'; i++) {
                halfToFullWidthMap
                    .put(
                        (char)('a' + i),
                        (char)
                            ('ａ' + i));
                halfToFullWidthMap
                    .put(
                        (char)('ａ' + i),
                        (char)
                            ('ａ' + i));
            }
            for (int i = 0; i <= 'Z' - 'A'; i++) {
                halfToFullWidthMap
                    .put(
                        (char)('A' + i),
                        (char)
                            ('Ａ' + i));
                halfToFullWidthMap
                    .put(
                        (char)('Ａ' + i),
                        (char)
                            ('Ａ' + i));
            }
            // The two 33-character strings are paired by index, so the i-th half-width character
            // maps to the i-th character of the second string. Index 32 is the space, so in
            // full-shape mode a plain Space is committed from this table.
            for (int i = 0; i < 33; i++) {
                halfToFullWidthMap
                    .put(
                        "`~!@#$%^&*()_+-=[]\\{}|;':\",./<>? "
                            .charAt(i),
                        "\u2035\uff5e\uff01\uff20\uff03\uff04\uff05\ufe3f\uff06\uff0a\uff08\uff09\uff3f\uff0b\uff0d\uff1d\uff3b\uff3d\uff3c\uff5b\uff5d\uff5c\uff1b\u2019\uff1a\uff02\uff0c\uff0e\uff0f\uff1c\uff1e\uff1f\u3000"
                            .charAt(i));
                halfToFullWidthMap.put(
                    "\u2035\uff5e\uff01\uff20\uff03\uff04\uff05\ufe3f\uff06\uff0a\uff08\uff09\uff3f\uff0b\uff0d\uff1d\uff3b\uff3d\uff3c\uff5b\uff5d\uff5c\uff1b\u2019\uff1a\uff02\uff0c\uff0e\uff0f\uff1c\uff1e\uff1f\u3000"
                        .charAt(i),
                    "\u2035\uff5e\uff01\uff20\uff03\uff04\uff05\ufe3f\uff06\uff0a\uff08\uff09\uff3f\uff0b\uff0d\uff1d\uff3b\uff3d\uff3c\uff5b\uff5d\uff5c\uff1b\u2019\uff1a\uff02\uff0c\uff0e\uff0f\uff1c\uff1e\uff1f\u3000"
                        .charAt(i));
            }
        }
    }
}
