package tw.torrevex.state;

/**
 * Words associated with the last commit, offered after it when suggestions are on.
 */
public final class AssociationState extends ListState {
    /**
     * The single instance; key handling is ListState's.
     */
    public static final AssociationState INSTANCE = new AssociationState();

    private AssociationState() {
    }
}
