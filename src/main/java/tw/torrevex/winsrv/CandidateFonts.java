package tw.torrevex.winsrv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The font candidate chain that {@link tw.torrevex.winsrv.FontGlyphChecker} tests coverage against:
 * the theme font, followed by the fallback families ({@link #FALLBACK_FAMILIES}) for code points in one
 * of the {@link #FALLBACK_RANGES}.
 */
final class CandidateFonts {

  /**
   * CJK fallback families, in the order they are tried after the theme font.
   */
  static final List<String> FALLBACK_FAMILIES = Collections.unmodifiableList(Arrays.asList(
      "PMingLiU-ExtB", "MingLiU-ExtB", "MingLiU_HKSCS-ExtB",
      "TW-Sung-Ext-B", "TW-Kai-Ext-B",
      "SimSun-ExtB", "SimSun-ExtG",
      "HanaMinB", "Jigmo2", "Jigmo3", "BabelStone Han", "Plangothic P2",
      "Microsoft JhengHei", "Microsoft YaHei"));

  /**
   * Unicode code-point ranges (inclusive) for which the fallback families are appended to the chain.
   */
  static final int[][] FALLBACK_RANGES = {
      {0x2E80, 0x2FDF},    // CJK Radicals Supplement, Kangxi Radicals
      {0x31C0, 0x31EF},    // CJK Strokes
      {0x3400, 0x4DBF},    // CJK Unified Ideographs Ext. A
      {0x4E00, 0x9FFF},    // CJK Unified Ideographs
      {0xF900, 0xFAFF},    // CJK Compatibility Ideographs
      {0x20000, 0x3FFFF},  // Planes 2 and 3
  };

  /** True iff {@code codePoint} lies in any fallback-eligible range. */
  static boolean inFallbackRange(int codePoint) {
    for (int[] range : FALLBACK_RANGES) {
      // Both ends are inclusive, so 0x9FFF and 0x3FFFF are in range and 0x40000 is not.
      if (codePoint >= range[0] && codePoint <= range[1]) {
        return true;
      }
    }
    return false;
  }

  /**
   * The candidate chain for {@code codePoint}: the trimmed theme font first, if one is set, then the
   * {@link #FALLBACK_FAMILIES} (without the theme font) when the code point is in a fallback range.
   */
  static List<String> chainFor(String themeFont, int codePoint) {
    List<String> chain = new ArrayList<>();
    // A theme of only spaces counts as unset, so the chain holds only fallbacks or nothing at all.
    boolean hasTheme = themeFont != null && !themeFont.trim().isEmpty();
    if (hasTheme) {
      chain.add(themeFont.trim());
    }
    if (inFallbackRange(codePoint)) {
      for (String family : FALLBACK_FAMILIES) {
        // The theme font is skipped among the fallbacks without regard to case, so it appears
        // once, at the front, e.g. theme "simsun-extb" is not tried a second time.
        if (!hasTheme || !family.equalsIgnoreCase(themeFont.trim())) {
          chain.add(family);
        }
      }
    }
    // For a code point outside every range with no theme, the list is empty.
    return chain;
  }

  private CandidateFonts() {
  }
}
