package tw.torrevex.core;

import tw.torrevex.state.KeyEvent;

/**
 * The host of the engine: it shows the composing text and candidates, and receives commits.
 */
public interface Context {

    boolean isSoftOrHardKeyboardInChineseMode();

    boolean isSoftKeyboardInChineseMode();

    boolean isSoftKeyboardShiftOn();

    boolean isInCapsLockMode();

    boolean isPressedKeyOnHardKeyboard();

    boolean canShowEnglishCandidate();

    /**
     * ComposingState passes an empty text with cursor 1 to clear the composing text after
     * committing it.
     */
    void setComposingText(CharSequence textStr, int newCursorPosition);

    boolean beginBatchEdit();

    boolean endBatchEdit();

    /**
     * Commits the text at once, with no composing step; ComposingState uses this before opening
     * the symbol list.
     */
    void commitText(CharSequence textStr);

    /** Commits what has been typed so far and ends the composition. */
    void commitTyped();

    void clearComposingText();

    void deleteNonComposingText();

    /** Passes a navigation key to the candidate view. */
    void processSuperscriptEnabler(KeyEvent keyEvent);

    void commitPunctuation(CharSequence textStr);

    void sendKeyChar(char key);

    CharSequence getTextBeforeCursor(int n, int flags);

    /** Shows the composer's current candidates. */
    void postUpdateCandidates();

    void updateShiftKeyState();

    CandidateView getCandidateView();

    /**
     * Superscript keys pick through this view, while the states read the list itself through
     * getCandidateView.
     */
    CandidateDropDownView getCandidateDropDownView();

    boolean isUsingTVRemoteController();

    boolean isHardShiftDown();

    boolean isFullShape();

    void refreshCandidates();
}
