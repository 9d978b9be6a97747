package tw.torrevex.winsrv;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tw.torrevex.windows.TorrevexSettings;

/**
 * One server for the tests of a run, joined as Main joins it, with a trial license made the way
 * --createTrialLicense makes it; requests go through its RequestDispatcher.
 */
final class TestServer {
    static File appData;
    static File settingsApp;
    static ServerService service;
    private static RequestDispatcher dispatcher;
    private static int seq;

    /**
     * Built lazily, once per JVM, under the class lock. Every test class of the run shares this
     * server, its app data and its settings.
     */
    static synchronized RequestDispatcher start() throws Exception {
        if (dispatcher == null) {
            appData = Files.createTempDirectory("torrevex-appdata").toFile();
            settingsApp = new File(appData, "settings-app.sh");
            ServerEnv.init(appData.getPath(), null, settingsApp.getPath());
            TorrevexSettings.getInstance().createOrLoadLicenseFile("drill@test", new Date());
            service = new ServerService();
            service.initEngine();
            SettingsWatcher watcher = new SettingsWatcher(service.log());
            // Priming records the files as they are now, so a later sync reloads only what changed
            // after this.
            watcher.prime();
            dispatcher = new RequestDispatcher(service, watcher, "2.3.0");
        }
        return dispatcher;
    }

    static TorrevexSettings settings() {
        return TorrevexSettings.getInstance();
    }

    /** Sends {"m": method, "seq": n, "cid": "c1" + fields}. */
    static JsonObject call(String method, String fields) throws Exception {
        // fields must start with a comma. seq rises by one with each call over the whole run.
        return start().dispatch(Json.parse("{\"m\":\"" + method + "\",\"seq\":" + (++seq)
                + ",\"cid\":\"c1\"" + fields + "}").asObject());
    }

    /** A key press as the client sends it: down, then up; the reply to the down. */
    static JsonObject key(int vk, char ch, String fields) throws Exception {
        // Json.value quotes and escapes the character, so Backspace or Esc still make valid JSON.
        String key = ",\"vk\":" + vk + ",\"ch\":" + Json.value(String.valueOf(ch)) + fields;
        JsonObject down = call("keyEvent", key + ",\"ph\":\"down\"");
        call("keyEvent", key + ",\"ph\":\"up\"");
        return down;
    }

    /**
     * Presses the keys of a standard keyboard that type {@code keys}: letters and digits by their
     * key, Space, Enter (\n), Backspace (\b), Esc (\u001b) and the Bopomofo punctuation keys.
     */
    static List<JsonObject> type(String keys) throws Exception {
        List<JsonObject> replies = new ArrayList<>();
        for (char c : keys.toCharArray()) {
            // Letters and digits use their upper-case code (a gives 65). The punctuation keys use
            // 188, 190, 191, 186 and 189, and any other character falls back to its own code.
            int vk = Character.isLetterOrDigit(c) ? Character.toUpperCase(c)
                    : c == ' ' ? 32 : c == '\n' ? 13 : c == '\b' ? 8 : c == 27 ? 27
                    : c == ',' ? 188 : c == '.' ? 190 : c == '/' ? 191 : c == ';' ? 186 : c == '-' ? 189 : c;
            replies.add(key(vk, c, ""));
        }
        return replies;
    }

    /** The text committed by the replies. */
    static String commits(List<JsonObject> replies) {
        StringBuilder text = new StringBuilder();
        for (JsonObject reply : replies) {
            text.append(reply.getString("commit", ""));
        }
        return text.toString();
    }

    static String comp(JsonObject reply) {
        JsonValue comp = reply.get("comp");
        // null when the reply carries no composition.
        return comp == null ? null : comp.asObject().getString("text", null);
    }

    static List<String> cands(JsonObject reply) {
        List<String> texts = new ArrayList<>();
        JsonValue cands = reply.get("cands");
        // If cands is missing or JSON null, the list comes back empty.
        if (cands != null && cands.isObject()) {
            for (JsonValue item : cands.asObject().get("items").asArray()) {
                texts.add(item.asObject().getString("t", null));
            }
        }
        return texts;
    }

    static JsonObject last(List<JsonObject> replies) {
        // Throws on an empty list.
        return replies.get(replies.size() - 1);
    }

    private TestServer() {
    }
}
