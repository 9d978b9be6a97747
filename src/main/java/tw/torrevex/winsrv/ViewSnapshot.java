package tw.torrevex.winsrv;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
 * Raw view fields parsed from a JSON view object.
 */
public final class ViewSnapshot {
    final int sel;               // selected index, raw; -1 = no selection
    final int first;             // first displayed index, raw
    final int count;             // candidate count
    final int[] superKeys;       // super key codes

    ViewSnapshot(int sel, int first, int count, int[] superKeys) {
        this.sel = sel; this.first = first; this.count = count; this.superKeys = superKeys;
    }

    /**
     * One shared instance returned for every missing or non-object value.
     */
    static final ViewSnapshot EMPTY = new ViewSnapshot(-1, 0, 0, new int[0]);

    static ViewSnapshot parse(JsonValue v) {
        if (v == null || !v.isObject()) return EMPTY;
        JsonObject o = v.asObject();
        // Defaults apply only to absent fields. A present non-number makes getInt throw out of
        // parse.
        int sel = o.getInt("sel", -1);
        int first = o.getInt("first", 0);
        int count = o.getInt("count", 0);
        JsonValue sk = o.get("superKeys");
        int[] keys;
        if (sk != null && sk.isArray()) {
            JsonArray arr = sk.asArray();
            keys = new int[arr.size()];
            // The same holds for array elements: each one must be an integer.
            for (int i = 0; i < arr.size(); i++) keys[i] = arr.get(i).asInt();
        } else {
            keys = new int[0];
        }
        return new ViewSnapshot(sel, first, count, keys);
    }

    /** Index of the given key code in superKeys, or -1. */
    final int indexOfSuperKey(int keyCode) {
        // When a code repeats, the first match wins.
        for (int i = 0; i < superKeys.length; i++) if (superKeys[i] == keyCode) return i;
        return -1;
    }
}
