package tw.torrevex.dictionary;

/**
 * Holds the dictionary it reports to.
 */
final class FlushCallback {
    /**
     * Set once, when the callback is built.
     */
    final Dictionary dictionary;

    FlushCallback(Dictionary dictionary) {
        this.dictionary = dictionary;
    }
}
