package tw.torrevex.state;

/**
 * The symbol and common-character list, opened by key 222.
 */
public final class SymbolState extends ListState {
    /**
     * The single instance; key handling is ListState's.
     */
    public static final SymbolState INSTANCE = new SymbolState();

    private SymbolState() {
    }
}
