package tw.torrevex.state;

/**
 * Singleton state, reached only through INSTANCE.
 */
public final class IdleState
    extends State
{
    public static IdleState INSTANCE = new IdleState();
    private boolean initialized = true;
    private boolean ready = true;
    private StringBuilder buffer = new StringBuilder();

    private IdleState() {}
}
