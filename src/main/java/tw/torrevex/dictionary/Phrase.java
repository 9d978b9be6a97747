package tw.torrevex.dictionary;

/**
 * A candidate: its text, where it comes from ({@code type}), how many syllables of the
 * composition it covers, and whether it is a guess; two phrases are equal when their texts are.
 */
public final class Phrase {
    /** Dictionary phrase or word. */
    public static final char TYPE_DICTIONARY = 'D';
    /** Learnt by the user (user_word, user_phrase*). */
    public static final char TYPE_USER = 'U';
    /** An entry of the symbol and common-character list. */
    public static final char TYPE_SYMBOL = 'S';
    /** A word associated with the last commit. */
    public static final char TYPE_ASSOCIATED = 'A';

    public final CharSequence text;
    public final char type;
    /** True when the text was put together from several entries rather than found whole. */
    public final boolean presumed;
    /** True for the first candidate: the best conversion of all that is still to choose. */
    public final boolean wholeGuess;
    /** Syllables of the composition covered, 0 for text that covers none. */
    public final int syllables;

    /**
     * The text is kept as given: equals, hashCode and toString all go through its String form.
     */
    public Phrase(CharSequence text, char type, boolean presumed, boolean wholeGuess, int syllables) {
        this.text = text;
        this.type = type;
        this.presumed = presumed;
        this.wholeGuess = wholeGuess;
        this.syllables = syllables;
    }

    /**
     * A symbol-list entry: type S, covering no syllables, neither a guess nor put together.
     */
    public static Phrase of(String text) {
        return new Phrase(text, TYPE_SYMBOL, false, false, 0);
    }

    @Override
    public boolean equals(Object o) {
        // Only the text counts, so a user phrase and a dictionary phrase with the same text are
        // equal and collapse in sets.
        return o instanceof Phrase && ((Phrase) o).text.toString().equals(text.toString());
    }

    @Override
    public int hashCode() {
        // Kept in step with equals. Hashing the String form makes a StringBuilder and a String
        // with the same characters match.
        return text.toString().hashCode();
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
