package tw.torrevex.state;

import tw.torrevex.core.Context;
import tw.torrevex.core.Logger;
import tw.torrevex.dictionary.DictionaryConfig;

public final class StateMachine {

    public static StateMachine instance;
    private Context host;
    private Logger engine;
    private DictionaryConfig config;
    private State state;
    private State previous;

    static {
        // Creates an object and discards it; nothing else happens when the class loads.
        new Object();
    }

    private StateMachine(Context context, DictionaryConfig settings, Logger logger) {
        host = context;
        config = settings;
        engine = logger;
    }

    /**
     * Always returns the one shared instance, and each call overwrites its settings.
     */
    public static synchronized StateMachine getInstance(Context context, DictionaryConfig settings, Logger logger) {
        boolean create = instance == null;
        if (create)
            instance = new StateMachine(context, settings, logger);
        else {
            instance.host = context;
            instance.config = settings;
            instance.engine = logger;
        }
        return instance;
    }

    /**
     * <p>Init the state machine
     */
    public void init2() {
        // Returns early when there is no context, as for the settings app, which only imports words.
        if (host == null) return;
        Context context1 = host;
        Context context2 = host;
        Context context3 = host;
        DictionaryConfig settings = config;
        Logger logger = engine;
        state = IdleState.INSTANCE;
        // Would throw if host were set but engine were null.
        engine.info("StateMachine", "init()");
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
