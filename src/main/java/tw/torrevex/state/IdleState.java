/*
 * Handles keys while nothing is being composed. A phonetic key starts composition, the symbol-list
 * key opens symbol candidates, and a plain character goes straight to the app, widened to full
 * shape when configured.
 */
package tw.torrevex.state;

import tw.torrevex.dictionary.WordComposer;

public final class IdleState
    extends State
{
    public static IdleState INSTANCE = new IdleState();

    private IdleState() {}

    @Override
    State handle(KeyEvent event) {
        WordComposer composer = WordComposer.instance;
        switch (event.type) {
            case KeyEvent.PHONETIC:
                // Space never starts composing, and a rejected symbol keeps the idle state.
                if (event.code != ' ' && composer.addSymbol((char) event.code)) {
                    refresh();
                    return ComposingState.INSTANCE;
                }
                return this;
            case KeyEvent.SYMBOL_LIST:
                composer.showSymbols();
                service.postUpdateCandidates();
                return SymbolState.INSTANCE;
            case KeyEvent.CHARACTER:
                char c = event.character != '\0' ? event.character : (char) event.code;
                // Printable ASCII that is neither letter nor digit, such as '!' or ','.
                boolean punctuation = c > ' ' && c < 0x7F && !Character.isLetterOrDigit(c);
                boolean full = service.isFullShape()
                        || (punctuation && StateMachine.instance.getConfig().isOutputFullShapePunctuation());
                // 全形：ASCII 可見字元平移到 U+FF01 起的全形區
                char out = full && c > ' ' && c < 0x7F ? (char) (c + 0xFEE0) : c;
                if (punctuation) {
                    service.commitPunctuation(String.valueOf(out));
                } else {
                    service.sendKeyChar(out);
                }
                // Runs after every character key, punctuation or not.
                composer.clearHistory();
                return this;
            default:
                return this;
        }
    }
}
