/*
 * Routes each decoded request to service actions according to its "m" field and builds the reply
 * for it. A ClientSession per "cid" is created on first sight and kept until "close". At most one
 * session is bound to the engine at a time, and bind resets the composition whenever a different
 * client takes over. The service is given the current Reply for the length of the request, so
 * service calls can write into it; it is always cleared afterwards, and any exception becomes a
 * failed reply rather than escaping.
 */
package tw.torrevex.winsrv;

import com.eclipsesource.json.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tw.torrevex.dictionary.Phrase;
import tw.torrevex.state.State;

final class RequestDispatcher {

    static final int PROTOCOL_VERSION = 1;

    private final ServerService service;
    private final tw.torrevex.winsrv.KeyHandler keyHandler;
    private final tw.torrevex.winsrv.SettingsWatcher settingsWatcher;
    /**
     * Keyed by cid; a request without "cid" uses the empty string, so all such requests share one
     * session.
     */
    private final Map<String, ClientSession> sessions = new HashMap<>();
    /**
     * The cid whose input the engine is currently serving, or null when none is bound.
     */
    private String boundCid;

    private final tw.torrevex.winsrv.LanguageModePolicy languageModePolicy = new tw.torrevex.winsrv.LanguageModePolicy();

    private final String serverVersion;

    RequestDispatcher(ServerService service, tw.torrevex.winsrv.SettingsWatcher settingsWatcher, String serverVersion) {
        this.service = service;
        this.keyHandler = new tw.torrevex.winsrv.KeyHandler(service);
        this.settingsWatcher = settingsWatcher;
        this.serverVersion = serverVersion;
    }

    final JsonObject dispatch(JsonObject req) {
        int seq = req.getInt("seq", 0);
        String method = req.getString("m", "");
        String cid = req.getString("cid", "");
        Reply reply = new Reply(seq);
        // the service sees this reply only while the request is being handled
        service.setCurrentReply(reply);
        try {
            // An unknown cid gets a fresh session here, so even a first request of "close" or
            // "deactivate" creates an entry before handling.
            ClientSession session = sessions.computeIfAbsent(cid, ClientSession::new);
            switch (method) {
                case "hello": {
                    int clientProto = req.getInt("proto", 0);
                    // The exe name is stored before the version check, so it is kept even when
                    // hello fails.
                    session.exeName = req.getString("exe", "");
                    if (clientProto != PROTOCOL_VERSION) {
                        reply.fail("protocol version mismatch: client " + clientProto
                                + ", server " + PROTOCOL_VERSION);
                        break;
                    }
                    // A successful hello carries every state fragment, plus the protocol and
                    // server version through helloServerVersion.
                    reply.withTheme = reply.withCfg = reply.withLic = reply.withMode = true;
                    reply.helloServerVersion = serverVersion;
                    break;
                }
                case "activate": {
                    session.activated = true;
                    applyLanguageModePolicy(session);
                    reply.withTheme = reply.withLic = reply.withMode = true;
                    break;
                }
                case "deactivate":
                    session.activated = false;
                    // A deactivate from a client that is not the bound one leaves the current
                    // binding untouched.
                    if (cid.equals(boundCid))
                        unbind();
                    break;
                case "focusIn": {
                    // Settings are reloaded before binding and applying the policy, so the
                    // language mode it reads is the freshly loaded one.
                    settingsWatcher.checkAndReload();
                    service.refreshGlyphChecker();
                    bind(session);
                    applyLanguageModePolicy(session);
                    reply.withTheme = reply.withLic = reply.withMode = true;
                    break;
                }
                case "focusOut":
                case "compositionTerminated": {
                    // Ignored for any client other than the bound one, so a late focus-out cannot
                    // wipe the composition of the client now typing.
                    if (cid.equals(boundCid)) {
                        service.resetComposition();
                        session.resetKeyState();
                    }
                    break;
                }
                case "keyEvent": {
                    // Bind, modifiers, hard shift and the view snapshot are all set before the key
                    // handler runs, because the handler works from this session state. A missing
                    // "ph" is treated as the "test" phase.
                    bind(session);
                    session.applyModifiers(req.getInt("mods", 0), req.getBoolean("caps", false));
                    service.setHardShiftDown(session.shiftDown);
                    session.softKeyboardVisible = req.getBoolean("softKb", false);
                    session.view = ViewSnapshot.parse(req.get("view"));
                    service.candidateView().updateSnapshot(session.view);
                    String phase = req.getString("ph", "test");
                    int keyCode = req.getInt("vk", 0);
                    String ch = req.getString("ch", "");
                    // Only the first char of "ch" is used; an empty string becomes '\0'.
                    char keyChar = ch.isEmpty() ? '\0' : ch.charAt(0);
                    reply.eaten = keyHandler.handle(session, phase, keyCode, keyChar);
                    reply.withMode = true;
                    break;
                }
                case "pick": {
                    bind(session);
                    int idx = req.getInt("idx", -1);
                    // A missing "idx" defaults to -1, which candidateAt maps to null, so the
                    // request fails.
                    Phrase cand = candidateAt(idx);
                    if (cand == null) {
                        reply.fail("no candidate at idx");
                        break;
                    }
                    service.pickCandidate(cand);
                    break;
                }
                case "page": {
                	break;
                }
                case "moreCands": {
                    List list = service.candidateView().getCandidates();
                    int from = req.getInt("from", 0);
                    // A start index at or past the end fails; otherwise the reply sends the window
                    // from that index with the selection on its first item.
                    if (Reply.candidateAt(list, from) == null) {
                        reply.fail("no candidates");
                        break;
                    }
                    reply.candsAction = CandsAction.SET;
                    reply.candsList = list;
                    reply.candsBase = from;
                    reply.candsSel = from;
                    reply.candsComposingRow = service.getComposingTextForRow();
                    break;
                }
                case "toggleTradSimp": {
                    service.switchBetweenTraditionalAndSimplifiedChinese();
                    reply.withMode = true;
                    break;
                }
                case "toggleFullHalf": {
                    service.switchBetweenHalfAndFullShapeMode();
                    reply.withMode = true;
                    break;
                }
                case "setOpenClose": {
                    bind(session);
                    // A missing "open" flag switches Chinese mode on.
                    service.setChineseMode(req.getBoolean("open", true));
                    reply.withMode = true;
                    break;
                }
                case "openSettings": {
                    service.launchSettingsApp();
                    break;
                }
                case "sync": {
                    settingsWatcher.checkAndReload();
                    service.refreshGlyphChecker();
                    reply.withTheme = reply.withCfg = reply.withLic = reply.withMode = true;
                    break;
                }
                case "delPhrase": {
                    bind(session);
                    Phrase cand = candidateAt(req.getInt("idx", -1));
                    if (cand == null) {
                        reply.fail("no candidate at idx");
                        break;
                    }
                    service.deleteUserPhrase(cand);
                    break;
                }
                case "close": {
                    // After removal, a later request with the same cid starts again with a fresh
                    // session.
                    sessions.remove(cid);
                    if (cid.equals(boundCid))
                        unbind();
                    break;
                }
                default:
                    reply.fail("unknown method: " + method);
            }
        } catch (Throwable t) { // catch everything so one bad request can't kill the engine thread
            service.log().error("RequestDispatcher", "dispatch failed: " + method, t);
            reply.fail(t.toString());
        } finally {
            // Cleared before render, since render reads state through the service's render methods
            // and not through the current reply.
            service.setCurrentReply(null);
        }
        return reply.render(service);
    }

    private Phrase candidateAt(int idx) {
        return Reply.candidateAt(service.candidateView().getCandidates(), idx);
    }

    private void applyLanguageModePolicy(ClientSession session) {
        // The policy is keyed by the lower-cased exe name, so "Notepad.EXE" becomes "notepad.exe".
        // Clients that sent no exe name are keyed by their cid instead.
        String appName = session.exeName.isEmpty() ? session.cid : session.exeName.toLowerCase(Locale.ROOT);
        boolean chineseMode = languageModePolicy.onAppFocus(service.settings().getLanguageMode(), appName,
                service.isChineseMode());
        // setChineseMode is called only when the policy actually changes the mode.
        if (chineseMode != service.isChineseMode()) {
            service.setChineseMode(chineseMode);
        }
    }

    /**
     * Binding the already-bound client does nothing, so repeated key events from one client keep
     * its composition.
     */
    private void bind(ClientSession session) {
        if (session.cid.equals(boundCid))
            return;
        // The first binding, with nothing bound yet, skips the reset; only a switch between two
        // clients discards the previous composition.
        if (boundCid != null)
            service.resetComposition();
        boundCid = session.cid;
        // The shared static State.service points at this dispatcher's service from the first
        // binding on.
        State.service = service;
    }

    private void unbind() {
        service.resetComposition();
        boundCid = null;
    }
}
