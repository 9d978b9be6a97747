package tw.torrevex.dictionary;

/**
 * A write for the dictionary's worker: a phrase with its symbol slots and type, or, without
 * slots, the current time grid to snap to.
 */
final class UserPhraseRequest {
    final String phrase;
    /**
     * Null for a time-grid request; otherwise one symbol slot array per character.
     */
    final char[][] slots;
    final char type;

    UserPhraseRequest(String phrase, char[][] slots, char type) {
        this.phrase = phrase;
        this.slots = slots;
        this.type = type;
    }

    @Override
    public String toString() {
        // Shows the phrase and type only, not the slots.
        return phrase + "/" + type;
    }
}
