/*
 * Drives the input-method server end to end and checks the composition, candidates and committed
 * text in its JSON replies. Each test goes through the TestServer helpers: type sends a run of
 * characters and returns one reply per key, last takes the final reply, key sends one key with its
 * virtual-key code, and call sends a named request whose extra fields are a JSON fragment starting
 * with a comma. Tests that change a setting or the license file set it back in a finally block.
 */
package tw.torrevex.winsrv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tw.torrevex.winsrv.TestServer.call;
import static tw.torrevex.winsrv.TestServer.cands;
import static tw.torrevex.winsrv.TestServer.commits;
import static tw.torrevex.winsrv.TestServer.comp;
import static tw.torrevex.winsrv.TestServer.key;
import static tw.torrevex.winsrv.TestServer.last;
import static tw.torrevex.winsrv.TestServer.settings;
import static tw.torrevex.winsrv.TestServer.type;

import com.eclipsesource.json.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.List;
import java.util.function.IntPredicate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tw.torrevex.dictionary.Dictionary;
import tw.torrevex.dictionary.GlyphFilter;
import tw.torrevex.windows.TorrevexSettings;

/** Typing Bopomofo through RequestDispatcher, with the dictionary in data/. */
class TypingTest {

    /**
     * Ends any leftover composition, reopens Chinese mode and restores layout 1, so every test
     * starts with nothing composed whatever the test before left behind.
     */
    @BeforeEach
    void chineseModeNothingComposed() throws Exception {
        TestServer.start();
        call("compositionTerminated", "");
        call("setOpenClose", ",\"open\":true");
        settings().setHardKeyboardLayout(1);
    }

    @Test
    void bopomofoShowsCharacterAndCandidatesAndEnterCommits() throws Exception {
        JsonObject reply = last(type("18 "));
        assertEquals("八", comp(reply));
        assertEquals("八", cands(reply).get(0));
        assertTrue(cands(reply).contains("巴"));
        assertEquals("八", commits(type("\n")));
    }

    @Test
    void twoSyllablesGiveTheWord() throws Exception {
        // Passing the replies as the message shows every intermediate reply if the two-syllable
        // conversion fails.
        List<JsonObject> replies = type("184187");
        assertEquals("爸爸", comp(last(replies)), replies.toString());
        assertEquals("爸爸", commits(type("\n")));
    }

    @Test
    void pickCommitsAndLearnsAndDelPhraseForgets() throws Exception {
        List<String> offered = cands(last(type("ej/ g4")));
        assertEquals("公式", offered.get(0));
        // The pick carries the candidate's index in the list just offered, so indexOf finds where
        // 公事 sits instead of assuming a position.
        JsonObject picked = call("pick", ",\"idx\":" + offered.indexOf("公事"));
        assertEquals("公事", picked.getString("commit", ""));
        // The dictionary's pending changes are committed before the same keys are typed again, so
        // the next lookup can show the learnt order.
        Dictionary.instance.commit();

        JsonObject again = last(type("ej/ g4"));
        assertEquals("公事", cands(again).get(0));
        // Index 0 is now the learnt 公事; deleting it must bring the default order back.
        call("delPhrase", ",\"idx\":0");
        assertEquals("公式", cands(last(type("ej/ g4"))).get(0));
    }

    @Test
    void pickOfAShorterCandidateNarrowsTheComposition() throws Exception {
        List<String> offered = cands(last(type("184187")));
        JsonObject reply = call("pick", ",\"idx\":" + offered.indexOf("爸"));
        // Picking the one-character 爸 out of two syllables fixes only the first one, so nothing is
        // committed and the second syllable is converted again on its own.
        assertFalse(reply.names().contains("commit"));
        assertEquals("爸吧", comp(reply));
        assertEquals("no candidate at idx", call("pick", ",\"idx\":99").getString("err", ""));
    }

    @Test
    void arrowsMoveIntoTheCandidatesAndASuperscriptKeyPicks() throws Exception {
        type("ej/ ");
        // sel and first give the selection and the first visible candidate; superKeys are the key
        // codes of the labels shown beside the candidates, here the codes of 1 to 3.
        String view = ",\"view\":{\"sel\":0,\"first\":0,\"superKeys\":[49,50,51]}";
        assertEquals("down", key(40, '\0', view).getString("nav", ""));
        // Key 50 is entry 1 of superKeys, so with first at 0 it picks candidate 1.
        assertEquals("攻", key(50, '2', view).getString("commit", ""));
    }

    @Test
    void backspaceRemovesTheLastSymbolAndEscClears() throws Exception {
        type("18");
        assertEquals("ㄅ", comp(last(type("\b"))));
        JsonObject cleared = last(type("\u001b"));
        assertEquals("", comp(cleared));
        // After Esc the reply still has a cands field, set to JSON null rather than an empty list.
        assertTrue(cleared.get("cands").isNull());
    }

    @Test
    void symbolListPagesWithMoreCands() throws Exception {
        JsonObject list = key(222, '\'', "");
        assertFalse(cands(list).isEmpty(), list.toString());
        assertEquals("我", cands(list).get(0));
        assertTrue(list.get("cands").asObject().getBoolean("more", false));
        // Asks for the page starting at index 50, which the reply echoes as base; 600 lies past
        // the list's end.
        JsonObject more = call("moreCands", ",\"from\":50");
        assertEquals(50, more.get("cands").asObject().getInt("base", -1));
        assertFalse(cands(more).isEmpty());
        assertEquals("no candidates", call("moreCands", ",\"from\":600").getString("err", ""));

        type("184");
        // With 爸 being composed, the quote key first commits it and then opens the symbol list.
        JsonObject afterComposing = key(222, '\'', "");
        assertEquals("爸", afterComposing.getString("commit", ""));
        assertEquals("我", cands(afterComposing).get(0));
        // Enter with sel 1 and first 0 commits candidate 1 of the visible page.
        assertEquals("的", key(13, '\r', ",\"view\":{\"sel\":1,\"first\":0}").getString("commit", ""));
    }

    @Test
    void associatedWordsFollowACommitWhenSuggestionsAreOn() throws Exception {
        settings().setShowSuggestions(true);
        try {
            type("ji3");
            JsonObject committed = call("pick", ",\"idx\":0");
            assertEquals("我", committed.getString("commit", ""));
            assertEquals("們", cands(committed).get(0));
            JsonObject picked = key(49, '1', ",\"view\":{\"sel\":0,\"first\":0,\"superKeys\":[49,50,51]}");
            assertEquals("們", picked.getString("commit", ""));
        } finally {
            settings().setShowSuggestions(false);
        }
    }

    @Test
    void simplifiedCommitsWhenTraditionalIsOff() throws Exception {
        // One toggle switches output to simplified; the finally toggles back so later tests commit
        // traditional characters.
        call("toggleTradSimp", "");
        try {
            assertEquals("们", commits(type("ap7\n")));
        } finally {
            call("toggleTradSimp", "");
        }
    }

    @Test
    void fullShapeModeCommitsFullWidthLetters() throws Exception {
        call("setOpenClose", ",\"open\":false");
        // Full shape is switched on while English mode is active, so letters are converted rather
        // than composed.
        call("toggleFullHalf", "");
        try {
            JsonObject reply = key(65, 'a', "");
            assertEquals("ａ", reply.getString("commit", ""));
            assertTrue(reply.getBoolean("eaten", false));
        } finally {
            call("toggleFullHalf", "");
        }
        assertFalse(key(65, 'a', "").getBoolean("eaten", true));
    }

    @Test
    void nothingIsCommittedWithoutALicenseOrAfterTheTrial() throws Exception {
        File license = new File(TestServer.appData, "license.dat");
        File kept = new File(TestServer.appData, "license.kept");
        // The license is copied aside so the finally block can restore it even when an assertion
        // fails.
        Files.copy(license.toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
        try {
            assertTrue(license.delete());
            call("sync", "");
            assertEquals("", commits(type("18 \n")));

            // Dated 30 × 86,400,000 ms, thirty days, before now, so the inactivated trial has run
            // out.
            settings().writeLicenseFile("drill@test", new Date(System.currentTimeMillis() - 30L * 86400000L),
                    TorrevexSettings.STATE_INACTIVATED);
            call("sync", "");
            assertEquals("", commits(type("18 \n")));
        } finally {
            Files.move(kept.toPath(), license.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Puts the restored file's modification time 5000 ms after now, later than that of the
            // expired license written just before it.
            license.setLastModified(System.currentTimeMillis() + 5000L);
            call("sync", "");
        }
        assertEquals("八", commits(type("18 \n")));
    }

    @Test
    void theOtherLayoutsTypeByTheirOwnKeys() throws Exception {
        // Entry layout-2 holds the keys for that layout: layouts 2 and 3 type ba and a space,
        // layout 4 types by and a space.
        String[] keys = { "ba ", "ba ", "by " };
        for (int layout = 2; layout <= 4; layout++) {
            settings().setHardKeyboardLayout(layout);
            assertEquals("八", comp(last(type(keys[layout - 2]))), "layout " + layout);
            type("\u001b");
        }
        settings().setHardKeyboardLayout(4);
        assertEquals("爸", comp(last(type("byj"))), "Xushi j ends the syllable with the fourth tone");
    }

    @Test
    void undrawableCandidatesAreLeftOutAndABrokenCheckerFiltersNothing() throws Exception {
        IntPredicate noBa = cp -> cp != '巴';
        // The factory ignores the font and returns the predicate as a GlyphFilter;
        // refreshGlyphChecker makes the new factory take effect.
        TestServer.service.setGlyphCheckerFactory(font -> (GlyphFilter) noBa::test);
        TestServer.service.refreshGlyphChecker();
        assertFalse(cands(last(type("18 "))).contains("巴"));
        type("\u001b");

        // A factory that throws must leave every candidate in the list, as the assertion below
        // checks.
        TestServer.service.setGlyphCheckerFactory(font -> {
            throw new IllegalStateException("no fonts");
        });
        TestServer.service.refreshGlyphChecker();
        assertTrue(cands(last(type("18 "))).contains("巴"));
    }

    @Test
    void shiftTapAndDoubleEscSwitchChineseAndEnglish() throws Exception {
        // Shift (key 16) pressed and released with no key between is a tap; the up reply carries
        // the new mode.
        call("keyEvent", ",\"vk\":16,\"ch\":\"\",\"ph\":\"down\",\"mods\":9");
        JsonObject up = call("keyEvent", ",\"vk\":16,\"ch\":\"\",\"ph\":\"up\",\"mods\":0");
        assertFalse(up.get("mode").asObject().getBoolean("open", true));
        assertFalse(key(49, '1', "").getBoolean("eaten", true), "English mode passes keys through");

        call("setOpenClose", ",\"open\":true");
        // Esc here clears the composed 1, so the next Esc is the second in a row and closes
        // Chinese mode without committing anything.
        type("1\u001b");
        JsonObject second = key(27, '\u001b', "");
        assertFalse(second.get("mode").asObject().getBoolean("open", true));
        assertNull(second.get("commit"));
    }
}
