package tw.torrevex.state;

import tw.torrevex.dictionary.WordComposer;

/**
 * Typing Bopomofo: symbols fill the syllable, a tone or Space ends it, and the composing text
 * shows the best characters for the syllables so far.
 */
public final class ComposingState extends State {
    public static final ComposingState INSTANCE = new ComposingState();

    private ComposingState() {
    }

    @Override
    State handle(KeyEvent event) {
        WordComposer composer = WordComposer.instance;
        switch (event.type) {
            case KeyEvent.PHONETIC:
                // Space with no symbol pending opens the candidates for choosing
                if (event.code == ' ' && composer.getPendingSymbols().length() == 0 && !composer.isEmpty()) {
                    return CandidateState.INSTANCE;
                }
                // Refreshes only when the symbol was taken, so a rejected key leaves the display
                // as it is.
                if (composer.addSymbol((char) event.code)) {
                    refresh();
                }
                // Goes back to idle when nothing is left composed.
                return composer.isEmpty() ? IdleState.INSTANCE : this;
            case KeyEvent.ENTER:
                service.commitTyped();
                return IdleState.INSTANCE;
            case KeyEvent.BACKSPACE:
                composer.backspace();
                // A backspace that empties the composition ends it through commitTyped.
                if (composer.isEmpty()) {
                    service.commitTyped();
                    return IdleState.INSTANCE;
                }
                refresh();
                return this;
            case KeyEvent.NAVIGATION:
                // With nothing composed, navigation leaves composing and the key is not passed on.
                if (composer.isEmpty()) {
                    return IdleState.INSTANCE;
                }
                service.processSuperscriptEnabler(event);
                // Arrow keys both move the selection and open the candidates for choosing.
                return CandidateState.INSTANCE;
            case KeyEvent.SYMBOL_LIST:
                // The text typed so far goes out first; the list then counts as composing.
                service.commitText(composer.getTypedText());
                composer.reset(true);
                service.setComposingText("", 1);
                return IdleState.INSTANCE.handle(event);
            case KeyEvent.CHARACTER:
                // Any other character commits the composition first and is then handled as in
                // idle.
                service.commitTyped();
                return IdleState.INSTANCE.handle(event);
            default:
                return this;
        }
    }
}
