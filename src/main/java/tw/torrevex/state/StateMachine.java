package tw.torrevex.state;

import tw.torrevex.core.Context;
import tw.torrevex.core.Logger;
import tw.torrevex.dictionary.DictionaryConfig;

public final class StateMachine {

    public static StateMachine instance;
    private Context host;
    private Logger logger;
    private DictionaryConfig config;
    private State state;
    private State previous;

    private StateMachine(Context context, DictionaryConfig settings, Logger logger) {
        host = context;
        config = settings;
        this.logger = logger;
    }

    /**
     * Always returns the one shared instance, and each call overwrites its settings.
     */
    public static synchronized StateMachine getInstance(Context context, DictionaryConfig settings, Logger logger) {
        if (instance == null)
            instance = new StateMachine(context, settings, logger);
        else {
            instance.host = context;
            instance.config = settings;
            instance.logger = logger;
        }
        return instance;
    }

    /**
     * <p>Init the state machine
     */
    public void init() {
        // Returns early when there is no context, as for the settings app, which only imports words.
        if (host == null) return;
        state = IdleState.INSTANCE;
        // Would throw if host were set but logger were null.
        logger.info("StateMachine", "init()");
    }

    public State getCurrentState() {
        return state;
    }

    public State getPreviousState() {
        return previous;
    }

    DictionaryConfig getConfig() {
        return config;
    }

    /** Goes on in {@code next}, remembering the state it leaves. */
    public void transit(State next) {
        if (next != null && next != state) {
            previous = state;
            state = next;
        }
    }

    /** Hands a key to the current state. */
    public void handle(KeyEvent event) {
        if (state != null) {
            transit(state.handle(event));
        }
    }
}
