package tw.torrevex.dictionary;

/**
 * Holds the dictionary it reports to.
 */
final class SyncCallback {
    /**
     * Set once, when the callback is built.
     */
    final Dictionary dictionary;

    SyncCallback(Dictionary dictionary) {
        this.dictionary = dictionary;
    }
}
