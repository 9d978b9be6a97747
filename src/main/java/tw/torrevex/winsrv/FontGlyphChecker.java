package tw.torrevex.winsrv;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntPredicate;

import tw.torrevex.dictionary.GlyphFilter;

/**
 * A {@link GlyphFilter} that reports whether a code point can be drawn by the theme font or one of the
 * fallback families of {@link CandidateFonts}. Coverage is looked up once per family and cached; the
 * {@link FontSet} is pluggable so the policy does not depend on AWT directly.
 */
final class FontGlyphChecker implements GlyphFilter {

  /** Coverage over installed fonts. Production: {@link AwtFontSet} (AWT). */
  interface FontSet {
    /** Coverage of {@code family}, or null if the family is not available. */
    IntPredicate coverage(String family);
  }

  /** The sentinel a family without coverage resolves to. Never null itself, so a font that resolves
   *  to nothing is cached as "not installed" and not queried again. */
  private static final IntPredicate MISSING = new IntPredicate() {
    @Override public boolean test(int cp) {
      return false;
    }
  };

  private final String themeFont;
  private final FontSet fonts;
  private final Map<String, IntPredicate> resolved = new HashMap<>();
  private Boolean anyInstalled;

  FontGlyphChecker(String themeFont, FontSet fonts) {
    this.themeFont = themeFont;
    this.fonts = fonts;
  }

  /** The configured theme font, for diagnostics. */
  final String themeFont() {
    return themeFont;
  }

  @Override
  public synchronized boolean canDraw(int codePoint) {
    if (!anyInstalled()) {
      // If nothing in the chain is installed, hiding code points would hide everything, so all are
      // allowed.
      return true;  // no usable font information: never hide anything
    }
    for (String family : CandidateFonts.chainFor(themeFont, codePoint)) {
      IntPredicate coverage = resolve(family);
      // MISSING is compared by identity, so an absent family skips the test call.
      if (coverage != MISSING && coverage.test(codePoint)) {
        return true;
      }
    }
    return false;
  }

  /** Performs the one-time font lookup ahead of the first {@link #canDraw} call. */
  final synchronized void warmUp() {
    anyInstalled();
  }

  /**
   * True if any family of the chain for a Plane 2 code point is installed. Computed once; if it is
   * {@code false}, or the lookup fails, {@link #canDraw} allows every code point.
   */
  private boolean anyInstalled() {
    if (anyInstalled == null) {
      boolean found = false;
      try {
        // 0x20000 is in a fallback range, so this probes the theme font plus every fallback
        // family.
        for (String family : CandidateFonts.chainFor(themeFont, 0x20000)) {
          // The non-short-circuit OR keeps the loop going, so every family is resolved and cached
          // during warm-up.
          found = found | (resolve(family) != MISSING);
        }
      } catch (RuntimeException | LinkageError e) {
        // LinkageError is caught too, so a broken AWT setup falls back to allowing every code
        // point.
        found = false;  // a failing font lookup counts as nothing installed
      }
      anyInstalled = found;
    }
    return anyInstalled;
  }

  private IntPredicate resolve(String family) {
    // The key is lower-cased, so families differing only in case share one lookup; the original
    // spelling is still what is passed to the FontSet.
    String key = family.toLowerCase(Locale.ROOT);
    IntPredicate coverage = resolved.get(key);
    if (coverage == null) {
      coverage = fonts.coverage(family);
      if (coverage == null) {
        coverage = MISSING;
      }
      resolved.put(key, coverage);
    }
    return coverage;
  }
}
