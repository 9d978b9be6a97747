/*
 * Counts the code points in a sequence, so a surrogate pair counts once.
 */
package tw.torrevex.dictionary;

public final class CodePoints {
    public static int countCodePoints(CharSequence sequence) {
        return Character.codePointCount(sequence, 0, sequence.length());
    }
}
