/*
 * Collects the outcome of one request and turns it into a JSON reply object. Request handlers set
 * fields directly, add committed text through appendCommit and mark errors through fail; render
 * then emits only the keys whose fields were set. When candsAction is SET, render sends a window
 * of at most CANDIDATE_WINDOW candidates starting at candsBase. The four with flags make render
 * ask the service for the current mode, license, config or theme fragment.
 */
package tw.torrevex.winsrv;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

import tw.torrevex.dictionary.Phrase;

public final class Reply {
    final int seq;
    boolean ok = true;
    String error;
    /**
     * Boxed so that three states exist: null omits the "eaten" key, while true or false is sent as
     * given.
     */
    Boolean eaten; // null sends nothing

    /**
     * Created lazily, so a reply whose handlers never commit sends no "commit" key at all, not an
     * empty string.
     */
    private StringBuilder commit; // concatenated commits
    String compText; // null sends no comp key
    Integer compCursor;
    CandsAction candsAction = CandsAction.NONE;
    List candsList;
    int candsBase;
    int candsSel;
    String candsComposingRow;
    boolean candsHkbSelectable;
    String nav;
    String menu;

    boolean withMode;
    boolean withLic;
    boolean withCfg;
    boolean withTheme;

    String helloServerVersion; // non-null on successful hello

    Reply(int seq) { this.seq = seq; }

    /**
     * Each call appends to the earlier ones, so two commits "a" and "b" in one request go out as
     * "ab".
     */
    final void appendCommit(String text) {
        if (commit == null) commit = new StringBuilder();
        commit.append(text);
    }

    /**
     * Only the last message survives, since a second call overwrites error.
     */
    final void fail(String message) {
        ok = false;
        error = message;
    }

    /**
     * The most candidate items render puts into one reply; a client fetches later ones with a
     * "moreCands" request starting at a new index.
     */
    static final int CANDIDATE_WINDOW = 50;

    /**
     * Returns null for a null list, a negative index, an index past the end of an ArrayList, or an
     * entry whose text is null; other list types are indexed directly and may throw past their
     * end.
     */
    static Phrase candidateAt(List list, int index) {
        if (list == null || index < 0) return null;
        if (list.getClass().equals(ArrayList.class) && index >= list.size()) {
            return null; // return null instead of throwing index out of bound exception
        }
        Phrase candidate = (Phrase) list.get(index);
        return (candidate != null && candidate.text != null) ? candidate : null;
    }

    final JsonObject render(ServerService service) {
        JsonObject reply = Json.object();
        reply.add("seq", seq);
        reply.add("ok", ok);
        if (error != null) reply.add("err", error);
        if (eaten != null) reply.add("eaten", eaten);
        if (commit != null) reply.add("commit", commit.toString());
        if (compText != null) {
            JsonObject comp = Json.object();
            comp.add("text", compText);
            // Without an explicit cursor, the cursor goes to the end of the text, so compText
            // "abc" gives cursor 3.
            comp.add("cursor", compCursor != null ? compCursor : compText.length());
            reply.add("comp", comp);
        }
        if (candsAction == CandsAction.HIDE) reply.add("cands", Json.NULL);
        else if (candsAction == CandsAction.SET) {
            JsonObject cands = Json.object();
            cands.add("base", candsBase);
            JsonArray itemsArr = Json.array();
            int count = 0;
            boolean hasMore = false;
            // Stops early at the first missing or text-less entry. With candsBase 100 and an
            // ArrayList of 130 entries, it emits items 100 to 129 and count ends at 30.
            for (int i = candsBase; i < candsBase + CANDIDATE_WINDOW; i++) {
                Phrase candidate = candidateAt(candsList, i);
                if (candidate == null) break;
                JsonObject item = Json.object();
                item.add("t", candidate.text.toString());
                item.add("type", String.valueOf(candidate.type));
                if (candidate.presumed) item.add("presumed", true);
                itemsArr.add(item);
                count++;
            }
            // More is checked only when the window filled up. With candsBase 100 and 160 entries,
            // count reaches 50 and entry 150 exists, so "more" is true; with exactly 150 entries
            // it is false.
            if (count == CANDIDATE_WINDOW) hasMore = (candidateAt(candsList, candsBase + count) != null);
            cands.add("items", itemsArr);
            cands.add("more", hasMore);
            cands.add("sel", candsSel);
            if (candsComposingRow != null) cands.add("composingRow", candsComposingRow);
            if (candsHkbSelectable) cands.add("hkb", true);
            reply.add("cands", cands);
        }
        if (nav != null) reply.add("nav", nav);
        if (menu != null) reply.add("menu", menu);
        if (helloServerVersion != null) {
            reply.add("proto", RequestDispatcher.PROTOCOL_VERSION);
            reply.add("ver", helloServerVersion);
        }
        if (withMode) reply.add("mode", service.renderMode());
        if (withLic) reply.add("lic", service.renderLicense());
        if (withCfg) reply.add("cfg", service.renderConfig());
        if (withTheme) reply.add("theme", service.renderTheme());
        return reply;
    }
}
