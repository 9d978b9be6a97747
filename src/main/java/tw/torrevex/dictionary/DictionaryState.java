package tw.torrevex.dictionary;

/**
 * What the dictionary is doing.
 */
enum DictionaryState {
    /**
     * The only value; the dictionary is never in any other state.
     */
    IDLE
}
