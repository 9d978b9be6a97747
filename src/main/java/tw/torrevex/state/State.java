package tw.torrevex.state;

/**
 * Base type for the state machine's states.
 */
public abstract class State {
}
