package tw.torrevex.winsrv;

import java.awt.Font;
import java.util.Locale;
import java.util.function.IntPredicate;

/**
 * The production {@link tw.torrevex.winsrv.FontGlyphChecker.FontSet}, backed by the fonts installed
 * for AWT. {@link java.awt.Font#canDisplay(int)} takes a full code point, so characters outside the BMP
 * are covered too.
 *
 * <p>Loading this class sets {@code java.awt.headless} to {@code true} unless it has already been set.
 */
final class AwtFontSet implements FontGlyphChecker.FontSet {

  static final AwtFontSet INSTANCE;

  static {
    // Default to headless AWT unless the caller chose otherwise.
    if (System.getProperty("java.awt.headless") == null) {
      // This must run before the first Font is created, which is why it sits in the static block
      // ahead of INSTANCE.
      System.setProperty("java.awt.headless", "true");
    }
    INSTANCE = new AwtFontSet();
  }

  private static final String[] LOGICAL_FONTS = new String[]{
      "Dialog", "DialogInput", "SansSerif", "Serif", "Monospaced"};

  private AwtFontSet() {
  }

  @Override
  public IntPredicate coverage(String family) {
    if (isLogical(family)) {
      return null;  // a generic/logical family, never a theme font or fallback
    }
    Font font = new Font(family, Font.PLAIN, 12);
    if (!isInstalled(font)) {
      return null;  // resolved to the logical fallback -> treat as not installed
    }
    // The predicate keeps the Font it was built from, so later checks need no new lookup.
    return font::canDisplay;
  }

  /**
   * True iff {@code font} resolved to a real installed font, not the logical {@code "Dialog"} family
   * AWT falls back to when the name matches no installed font. The family name is asked for in
   * {@link Locale#ROOT} so a localized name cannot hide the fallback.
   */
  static boolean isInstalled(Font font) {
    // A name that matches no installed font still yields a Font, whose family is reported as
    // "Dialog"; that is the only sign the lookup failed.
    return !"Dialog".equalsIgnoreCase(font.getFamily(Locale.ROOT));
  }

  /** True when {@code name} is one of the five java.awt logical family names; these are generic and
   *  never a theme font or fallback. */
  static boolean isLogical(String name) {
    for (String logical : LOGICAL_FONTS) {
      // The name is trimmed and compared without case, so " serif " also counts as logical; a null
      // name throws.
      if (logical.equalsIgnoreCase(name.trim())) {
        return true;
      }
    }
    return false;
  }
}
