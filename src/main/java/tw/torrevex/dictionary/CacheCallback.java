package tw.torrevex.dictionary;

/**
 * Holds the dictionary it reports to.
 */
final class CacheCallback {
    /**
     * Set once, when the callback is built.
     */
    final Dictionary dictionary;

    CacheCallback(Dictionary dictionary) {
        this.dictionary = dictionary;
    }
}
