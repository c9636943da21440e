/*
 * Tests ScoreStore against a data home that is emptied before every test. It covers ranking and
 * history after submits, callsign cleaning, refusing to overwrite an unreadable log, and moving
 * from the tetgram data folder to tamegram. Tests reach files only through getDataDir or through
 * folders they create under XDG_DATA_HOME.
 */
package org.fenrevan.tetgram.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/** The pom points XDG_DATA_HOME at target/test-data, so no test touches the user's own log. */
public class ScoreStoreTest {

    /**
     * A one-entry scores file in the tetgram folder's format. It is ASCII only, so its length in
     * chars equals its length on disk.
     */
    private static final String LEGACY_JSON =
        "[\n  {\"id\":\"x\",\"callsign\":\"OLD\",\"threat\":42,\"purges\":1,\"ts\":0}\n]\n";

    private File xdg;

    /**
     * Runs before each test, so files left by one test never reach the next.
     */
    @Before
    public void emptyDataHome() {
        String home = System.getenv("XDG_DATA_HOME");
        assertNotNull("run through Maven: the pom sets XDG_DATA_HOME", home);
        xdg = new File(home);
        delete(xdg);
        xdg.mkdirs();
    }

    /**
     * Depth first: children are deleted before their folder, since a folder must be empty to
     * delete. listFiles gives null for a plain file, which ends the recursion.
     */
    private static void delete(File f) {
        File[] kids = f.listFiles();
        for (int i = 0; kids != null && i < kids.length; i++) delete(kids[i]);
        f.delete();
    }

    private static File write(File dir, String name, String text) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        // The stream is closed even when the write throws.
        try { out.write(text.getBytes("UTF-8")); } finally { out.close(); }
        return f;
    }

    @Test
    public void submitKeepsHistoryAndRanksTheTopTenByThreat() throws IOException {
        ScoreStore s = new ScoreStore();
        // Threats run from 10 to 110, plus one of 5. Only the ten best are expected, highest
        // first, so 10 and 5 drop out of the scores while history keeps all twelve in submit
        // order.
        for (int i = 1; i <= 11; i++) {
            s.submit("P" + i, i * 10, 1, 1, 32, "fixed", "AMBER");
        }
        ScoreStore.Entry low = s.submit("LOW", 5, 0, 1, 32, "random", "SULFUR");
        assertEquals(5, low.threat);

        // A fresh store reads back what the first store wrote to disk.
        List top = new ScoreStore().loadScores();
        assertEquals(ScoreStore.MAX_SCORES, top.size());
        assertEquals(110, ((ScoreStore.Entry) top.get(0)).threat);
        assertEquals("P11", ((ScoreStore.Entry) top.get(0)).callsign);
        assertEquals(20, ((ScoreStore.Entry) top.get(9)).threat);

        List hist = s.loadHistory();
        assertEquals(12, hist.size());
        ScoreStore.Entry last = (ScoreStore.Entry) hist.get(11);
        assertEquals("LOW", last.callsign);
        assertEquals("SULFUR", last.theme);
    }

    @Test
    public void callsignsAreCleaned() throws IOException {
        ScoreStore s = new ScoreStore();
        // Null, blank or all-disallowed input is expected to become ANON. Other text is trimmed,
        // loses characters outside letters, digits, _, -, . and space, and is cut to 16
        // characters.
        assertEquals("ANON", s.submit(null, 10, 0, 1, 12, "fixed", "AMBER").callsign);
        assertEquals("ANON", s.submit("   ", 10, 0, 1, 12, "fixed", "AMBER").callsign);
        assertEquals("ANON", s.submit("<>!!", 10, 0, 1, 12, "fixed", "AMBER").callsign);
        assertEquals("Ace_1-b.c d", s.submit(" <Ace_1-b.c d>!! ", 10, 0, 1, 12, "fixed", "AMBER").callsign);
        assertEquals("ABCDEFGHIJKLMNOP",
            s.submit("ABCDEFGHIJKLMNOPQRST", 10, 0, 1, 12, "fixed", "AMBER").callsign);
    }

    @Test
    public void anUnreadableLogIsNotOverwritten() throws IOException {
        ScoreStore s = new ScoreStore();
        s.submit("OLD", 10, 1, 1, 32, "fixed", "AMBER");
        File hist = new File(s.getDataDir(), "history.json");
        long stored = hist.length();
        // Removes read permission for everyone. The Assume skips the test where the file stays
        // readable anyway.
        hist.setReadable(false, false);
        Assume.assumeFalse("root reads any file", hist.canRead());
        try {
            s.submit("NEW", 20, 1, 1, 32, "fixed", "AMBER");
            fail("a log that cannot be read must not be reported as updated");
        } catch (IOException expected) {}
        // The length is unchanged, so the failed submit wrote nothing.
        assertEquals(stored, hist.length());
    }

    @Test
    public void legacyDataIsReadOrCopiedIntoAnEmptyNewFolder() throws IOException {
        // With only the tetgram folder present, the store uses that folder in place.
        File legacy = write(new File(xdg, "tetgram"), "scores.json", LEGACY_JSON);
        ScoreStore old = new ScoreStore();
        assertEquals("tetgram", old.getDataDir().getName());
        assertEquals("OLD", ((ScoreStore.Entry) old.loadScores().get(0)).callsign);

        // An empty tamegram folder is taken by the next store, which copies scores.json into it.
        // The submit after that must leave the legacy file's length as it was.
        new File(xdg, "tamegram").mkdirs();
        ScoreStore s = new ScoreStore();
        assertEquals("tamegram", s.getDataDir().getName());
        assertTrue(new File(s.getDataDir(), "scores.json").isFile());
        assertEquals(42, ((ScoreStore.Entry) s.loadScores().get(0)).threat);
        s.submit("NEW", 50, 1, 1, 32, "fixed", "AMBER");
        assertEquals(LEGACY_JSON.length(), legacy.length());
    }
}
