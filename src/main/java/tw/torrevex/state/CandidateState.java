/*
 * Handles keys while a candidate list is open for choosing. Superscript keys and Enter pick a
 * candidate and return the state that afterPick chooses. Navigation keys and Space move within the
 * list. Other phonetic keys and Backspace go back to composing.
 */
package tw.torrevex.state;

/**
 * Choosing a candidate: superscript keys and Enter pick, arrows and paging move the selection.
 */
public final class CandidateState extends State {
    public static final CandidateState INSTANCE = new CandidateState();

    private CandidateState() {
    }

    /** While choosing, character keys other than the superscripts are ignored. */
    public boolean isIgnoringCharacterKeys() {
        return true;
    }

    @Override
    State handle(KeyEvent event) {
        // With no candidate list, the key is handled as in the idle state.
        if (service.getCandidateView().getCandidates() == null) {
            return IdleState.INSTANCE.handle(event);
        }
        switch (event.type) {
            case KeyEvent.SUPERSCRIPT:
                // afterPick runs whether or not the key picked a candidate.
                service.getCandidateDropDownView().pickHkbSelectedCandidate(event.code);
                return afterPick(this);
            case KeyEvent.ENTER:
                service.getCandidateView().pickCurrentSelectedCandidate();
                return afterPick(this);
            case KeyEvent.NAVIGATION:
                service.processSuperscriptEnabler(event);
                return this;
            case KeyEvent.PHONETIC:
                // Space is sent to the candidate view as a navigation key with code 34, and the
                // list stays open.
                if (event.code == ' ') {
                    // Space pages on
                    service.processSuperscriptEnabler(new KeyEvent(KeyEvent.NAVIGATION, 34));
                    return this;
                }
                // ComposingState adds the symbol and returns composing, or idle if nothing is
                // left.
                return ComposingState.INSTANCE.handle(event);
            case KeyEvent.BACKSPACE:
                return ComposingState.INSTANCE.handle(event);
            default:
                // Any other key is ignored and the list stays open.
                return this;
        }
    }
}
