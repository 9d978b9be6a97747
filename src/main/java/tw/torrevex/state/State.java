package tw.torrevex.state;

import tw.torrevex.core.Context;
import tw.torrevex.dictionary.WordComposer;

/**
 * Base type for the state machine's states.
 */
public abstract class State {
    /** The host the states show their work through; set when a client is bound. */
    public static Context service;

    /** Handles a key and returns the state to go on in. */
    abstract State handle(KeyEvent event);

    /** Drops what the state shows and goes back to idle. */
    public void reset() {
        service.clearComposingText();
        StateMachine.instance.transit(IdleState.INSTANCE);
    }

    /** Shows the composer's text and candidates. */
    static void refresh() {
        service.setComposingText(WordComposer.instance.getComposingText(), 1);
        service.postUpdateCandidates();
    }

    /** The state after a pick: still composing, or what the commit led to. */
    static State afterPick(State current) {
        return WordComposer.instance.isEmpty() ? StateMachine.instance.getCurrentState() : current;
    }
}
