package tw.torrevex.ui;

import tw.torrevex.winsrv.ThemeSpec;

/**
 * 候選字詞視窗的佈景名稱, in the order of the server's theme table (ThemeSpec).
 */
public final class ThemeNames {
    private ThemeNames() {
    }

    /**
     * Same order as ThemeSpec's table, so a position in this array matches a position there.
     */
    public static String[] names() {
        return ThemeSpec.names();
    }

    /**
     * The text shown for a theme in the choice list.
     */
    public static String displayName(Object name) {
        return name == null ? "" : name.toString();
    }
}
