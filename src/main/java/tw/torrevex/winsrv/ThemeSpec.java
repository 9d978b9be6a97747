/*
 * Holds a fixed table of named colour themes for the candidate window and turns the theme chosen
 * in the settings into a JSON object for the renderer. The static block fills an insertion-ordered
 * map once at class load, and names() exposes its keys. render() looks up the theme by the
 * settings' name, adds the font values from the settings and the icon file paths, and builds a new
 * object on each call. Colours are kept as packed ints and only turned into hex strings while
 * rendering.
 */
package tw.torrevex.winsrv;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import tw.torrevex.windows.TorrevexSettings;

public final class ThemeSpec {
    private final String name;
    /**
     * Every int colour field here and below holds a packed RGB value, and only its low 24 bits
     * reach the output, through hex().
     */
    private final int borderColor, borderThickness;
    private final int insetX, insetY;
    private final int composingBack, composingText, composingLeftTopX, composingLeftTopY;
    /**
     * Shared by every theme rather than stored per entry, so all themes emit the same gap.
     */
    private static final int GAP = 3;
    private final int candidateBack, candidateText, selectedText, selectedBack;
    private final int addableText, forecastText, indexHint;

    /**
     * The parameter order is the column order of every row in the static table below. All twenty
     * rows are plain ints, so reordering parameters would swap colours in every theme without any
     * compile error.
     */
    private ThemeSpec(String name, int borderColor, int borderThickness,
                      int insetX, int insetY,
                      int composingBack, int composingText, int composingLeftTopX, int composingLeftTopY,
                      int candidateBack, int candidateText, int selectedText, int selectedBack,
                      int addableText, int forecastText, int indexHint) {
        this.name = name; this.borderColor = borderColor; this.borderThickness = borderThickness;
        this.insetX = insetX; this.insetY = insetY;
        this.composingBack = composingBack; this.composingText = composingText;
        this.composingLeftTopX = composingLeftTopX; this.composingLeftTopY = composingLeftTopY;
        this.candidateBack = candidateBack; this.candidateText = candidateText;
        this.selectedText = selectedText; this.selectedBack = selectedBack;
        this.addableText = addableText; this.forecastText = forecastText;
        this.indexHint = indexHint;
    }

    /**
     * LinkedHashMap keeps insertion order, so names() lists themes in the order the rows below are
     * added.
     */
    private static final Map<String, ThemeSpec> THEMES = new LinkedHashMap<>();
    static {
        add(new ThemeSpec("黃與黑", 1907743, 1, 6, 6, 1907743, 16636929, 10, 10, 16636929, 1907743, 1907743, 16759835, 8551937, 8551937, 12233000));
        add(new ThemeSpec("灰與綠", 7040112, 1, 6, 6, 7040112, 12770397, 10, 10, 16777215, 6776938, 6184545, 13755774, 6776938, 8821534, 12895692));
        add(new ThemeSpec("綠與白", 34561, 2, 5, 5, 34561, 16777215, 8, 8, 16777215, 34561, 16777215, 34561, 34561, 34561, 10610081));
        add(new ThemeSpec("粉紅", 16722782, 1, 4, 4, 16722782, 16379904, 8, 8, 16437970, 12388151, 16708340, 14483509, 12388151, 12388151, 16755648));
        add(new ThemeSpec("微軟藍", 29382, 1, 6, 6, 29382, 16777215, 8, 8, 16777215, 29382, 16777215, 29382, 29382, 29382, 8440575));
        add(new ThemeSpec("孔雀藍", 814204, 1, 4, 4, 814204, 16383231, 9, 9, 2260110, 16579323, 16383231, 86889, 16579323, 16579323, 9295583));
        add(new ThemeSpec("紅與黑", 3618617, 2, 5, 5, 3618617, 15789794, 8, 8, 12204855, 16574425, 16772325, 5646117, 16574425, 16574425, 16750230));
        add(new ThemeSpec("橄欖綠", 12500496, 2, 5, 5, 9737229, 16777163, 8, 8, 14737033, 6381335, 16777163, 7039753, 6381335, 6381335, 10593363));
        add(new ThemeSpec("淡雅", 6967347, 1, 5, 5, 16645618, 7761488, 8, 8, 16645618, 6967347, 6967347, 15000532, 6967347, 6967347, 13355191));
        add(new ThemeSpec("暗灰", 14540253, 1, 5, 5, 2701891, 16577476, 8, 8, 2701891, 14540253, 14540253, 5792101, 14540253, 14540253, 7368816));
        add(new ThemeSpec("墨階", 3815996, 1, 5, 5, 3815996, 16119285, 8, 8, 16777215, 2039585, 16777215, 2829101, 5921376, 8026752, 11053230));
        add(new ThemeSpec("曜石", 4737102, 1, 5, 5, 1710621, 15779444, 8, 8, 2302759, 15132393, 16777215, 5000277, 13166281, 10135236, 7237238));
        add(new ThemeSpec("晨白", 13225430, 1, 6, 6, 3890139, 16777215, 8, 8, 16777215, 2040880, 16777215, 3890139, 3111502, 8028822, 11121090));
        add(new ThemeSpec("莫蘭迪", 10129288, 1, 6, 6, 7300188, 15986151, 9, 9, 15262427, 5129792, 3353638, 12824728, 6057561, 8289415, 12366504));
        add(new ThemeSpec("復古橘", 8010526, 2, 5, 5, 8010526, 16245696, 8, 8, 15983296, 5913121, 16774885, 11553300, 6056748, 10119730, 13150330));
        add(new ThemeSpec("高對比", 16777215, 2, 6, 6, 0, 16776960, 10, 10, 0, 16777215, 0, 16776960, 65280, 65535, 12632256));
        add(new ThemeSpec("睡蓮", 7241632, 1, 6, 6, 5334156, 16052730, 9, 9, 15265268, 3622251, 1976906, 11123928, 4879191, 9071769, 11451343));
        add(new ThemeSpec("子夜", 1976900, 1, 5, 5, 725024, 8365785, 8, 8, 1055278, 12832998, 15397375, 2046827, 8369818, 8426168, 4675708));
        add(new ThemeSpec("紫藤", 8085416, 1, 5, 5, 8085416, 16513023, 8, 8, 16184060, 4863334, 3351117, 13218792, 4156238, 8284822, 12891865));
        add(new ThemeSpec("摩卡", 7032634, 2, 5, 5, 2760215, 15251578, 8, 8, 3680286, 15720656, 16774890, 9068348, 13030543, 12624010, 8020560));
    }
    /**
     * Keyed by name; a second row with the same name would replace the first one's value and keep
     * the first one's position.
     */
    private static void add(ThemeSpec t) { THEMES.put(t.name, t); }

    /** The theme names in table order; the settings app offers these. */
    public static String[] names() { return THEMES.keySet().toArray(new String[0]); }

    /**
     * Any unknown name, including null, falls back to the 微軟藍 row. render() therefore gets a
     * non-null theme as long as that row stays in the table.
     */
    private static ThemeSpec byName(String name) {
        ThemeSpec t = THEMES.get(name);
        return t != null ? t : THEMES.get("微軟藍"); // default theme
    }

    /**
     * Parallel to ICON_FILES: entry i of one pairs with entry i of the other, so both arrays need
     * the same length and order. If ICON_FILES were shorter, the loop in render() would throw.
     */
    private static final String[] ICON_KEYS =
            {"trad", "simp", "half", "full", "settings", "pageUp", "pageDown", "delete"};
    private static final String[] ICON_FILES =
            {"traditional_chinese.png", "simplified_chinese.png", "half_shape.png",
             "full_shape.png", "settings.png", "page_up.png", "page_down.png", "delete.png"};

    /** The full render colour object for the current theme + settings. */
    static JsonObject render(TorrevexSettings s) {
        ThemeSpec t = byName(s.getThemeName());
        int fs = s.getFontSize();

        JsonObject theme = Json.object();
        theme.add("name", t.name);
        JsonObject border = Json.object();
        border.add("color", hex(t.borderColor));
        border.add("thickness", t.borderThickness);
        theme.add("border", border);
        theme.add("inset", point(t.insetX, t.insetY));

        JsonObject composing = Json.object();
        composing.add("back", hex(t.composingBack));
        composing.add("text", hex(t.composingText));
        composing.add("leftTop", point(t.composingLeftTopX, t.composingLeftTopY));
        // Multiplying before dividing keeps small sizes usable: fs = 15 gives 90 / 10 = 9, whereas
        // computing 6 / 10 first would give 0.
        composing.add("fontSize", fs * 6 / 10);
        composing.add("bold", true);
        theme.add("composing", composing);

        theme.add("gap", GAP);

        JsonObject cand = Json.object();
        cand.add("back", hex(t.candidateBack));
        cand.add("text", hex(t.candidateText));
        cand.add("selText", hex(t.selectedText));
        cand.add("selBack", hex(t.selectedBack));
        cand.add("addable", hex(t.addableText));
        cand.add("forecast", hex(t.forecastText));
        cand.add("indexHint", hex(t.indexHint));
        cand.add("fontSize", fs);
        cand.add("fontStyle", s.getFontStyle());
        theme.add("cand", cand);

        theme.add("indexFontSize", fs / 2);

        theme.add("font", s.getFontName());
        theme.add("lines", s.getCandidateLines());
        theme.add("dimPct", s.getDimensionPercentage());

        // The icon entries are absolute paths under a themes folder in the program directory;
        // nothing here checks that the files exist.
        String iconDir = ServerEnv.getProgramDirectory() + File.separator + "themes" + File.separator;
        JsonObject icons = Json.object();
        for (int i = 0; i < ICON_KEYS.length; i++) {
            icons.add(ICON_KEYS[i], iconDir + ICON_FILES[i]);
        }
        theme.add("icons", icons);

        return theme;
    }

    /**
     * Masks off everything above 24 bits and zero-pads to six uppercase hex digits, so 255 becomes
     * "#0000FF" and -1 becomes "#FFFFFF".
     */
    private static String hex(int rgb) { return String.format("#%06X", rgb & 0xFFFFFF); }
    private static JsonObject point(int x, int y) {
        JsonObject p = Json.object(); p.add("x", x); p.add("y", y); return p;
    }
}
