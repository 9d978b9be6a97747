package tw.torrevex.dictionary;

/**
 * Tells whether a code point can be drawn; candidates with one that cannot are left out.
 */
public interface GlyphFilter {

    /**
     * An int code point also covers characters outside the BMP, which a char cannot hold.
     */
    boolean canDraw(int codePoint);
}
