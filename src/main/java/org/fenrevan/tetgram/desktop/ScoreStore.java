/*
 * Keeps a leaderboard and a run history as two small JSON arrays of flat objects in a per-platform
 * data directory. The constructor picks the directory (the new name, or a legacy one that already
 * holds data), creates it, and copies legacy files across when the new directory has neither file.
 * submit builds one Entry and appends it to the history, keeping the newest MAX_HISTORY entries.
 * It then merges the same Entry into the scores, sorts by threat and then by ts, and keeps
 * MAX_SCORES. Reading does not use a general JSON parser: loadList scans brace pairs and
 * comma-separated key:value text, which matches the fixed layout that saveList writes.
 */
package org.fenrevan.tetgram.desktop;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * JSON leaderboard for the desktop build, plus the cumulative history of
 * runs played on this machine.
 *
 * <p>Files (under {@link #getDataDir()}):
 * <ul>
 *   <li><code>scores.json</code>  &mdash; top scores ranked by threat (capped
 *       at {@link #MAX_SCORES});</li>
 *   <li><code>history.json</code> &mdash; every completed sortie, newest last
 *       (capped at {@link #MAX_HISTORY}; oldest dropped).</li>
 * </ul>
 *
 * <p>Location by platform (see resolveDataDir):
 * <ul>
 *   <li>Windows: <code>%APPDATA%\TameGram\</code></li>
 *   <li>macOS:   <code>~/Library/Application Support/TameGram/</code></li>
 *   <li>Linux:   <code>$XDG_DATA_HOME/tamegram/</code> or
 *       <code>~/.local/share/tamegram/</code></li>
 * </ul>
 * A legacy <code>TetGram</code> directory is used instead when the new one
 * does not exist and the legacy one holds data.
 *
 * <p>The store also copies any existing legacy
 * <code>TetGram</code> scores/history into the new <code>TameGram</code>
 * directory when it has none.
 */
public final class ScoreStore {

    public static final int MAX_SCORES = 10;
    public static final int MAX_HISTORY = 500;

    /**
     * The same Entry object is written to both files. Fields missing from a stored object get
     * defaults in parseObject.
     */
    public static final class Entry {
        public String id;
        public String callsign;
        public int threat;
        public int purges;
        public int sector;
        public int grid;
        public String vector;
        public String theme;
        public long ts;
        public String platform = "java-desktop";
    }

    private final File dir;
    private final File scoresFile;
    private final File historyFile;

    public ScoreStore() {
        this.dir = resolveDataDir();
        this.scoresFile = new File(dir, "scores.json");
        this.historyFile = new File(dir, "history.json");
        // A failed mkdirs is ignored, and later writes then fail in submit.
        try { if (!dir.exists()) dir.mkdirs(); } catch (Exception ignored) {}
        // Runs after the directory has been created. Migration looks only at whether the two
        // target files exist.
        migrateLegacyIfNeeded();
    }

    /** Directory holding scores.json and history.json. */
    public File getDataDir() { return dir; }

    /** Absolute path string; safe to show in the UI. */
    public String getDataDirPath() { return dir.getAbsolutePath(); }

    /** Prefer TameGram data dirs; continue reading legacy TetGram installs. */
    private static File resolveDataDir() {
        // os.name is matched by lowercase substring. "win" is tested first, then "mac", and
        // anything else takes the XDG route.
        String os = System.getProperty("os.name", "").toLowerCase();
        String home = System.getProperty("user.home", ".");
        if (os.indexOf("win") >= 0) {
            // If APPDATA is unset, empty or unreadable, the path falls back to
            // user.home/AppData/Roaming.
            String appData = safeGetenv("APPDATA");
            if (appData != null && appData.length() > 0) {
                return firstExistingOrNew(
                        new File(appData, "TameGram"),
                        new File(appData, "TetGram"));
            }
            return firstExistingOrNew(
                    new File(new File(home, "AppData" + File.separator + "Roaming"), "TameGram"),
                    new File(new File(home, "AppData" + File.separator + "Roaming"), "TetGram"));
        }
        if (os.indexOf("mac") >= 0) {
            File sup = new File(home, "Library" + File.separator + "Application Support");
            return firstExistingOrNew(new File(sup, "TameGram"), new File(sup, "TetGram"));
        }
        String xdg = safeGetenv("XDG_DATA_HOME");
        if (xdg != null && xdg.length() > 0) {
            return firstExistingOrNew(new File(xdg, "tamegram"), new File(xdg, "tetgram"));
        }
        File local = new File(home, ".local" + File.separator + "share");
        return firstExistingOrNew(new File(local, "tamegram"), new File(local, "tetgram"));
    }

    /** Prefer the TameGram path if it exists; otherwise fall back to a
     *  legacy TetGram directory that still has score/history files. */
    private static File firstExistingOrNew(File tamegram, File legacy) {
        // Order of choice: an existing new directory, then a legacy directory holding at least one
        // of the two files, then the new directory even if it does not exist yet, which the
        // constructor then creates.
        if (tamegram.exists()) return tamegram;
        if (legacy.exists() && legacy.isDirectory()) {
            File sc = new File(legacy, "scores.json");
            File hi = new File(legacy, "history.json");
            if (sc.isFile() || hi.isFile()) return legacy;
        }
        return tamegram;
    }

    /** Copy legacy scores/history from a sibling TetGram folder when the
     *  TameGram data dir has neither file yet. */
    private void migrateLegacyIfNeeded() {
        String name = dir.getName();
        // Runs only when the new-name directory was chosen. The legacy name keeps the same case:
        // TameGram pairs with TetGram, and tamegram with tetgram.
        if (!"TameGram".equals(name) && !"tamegram".equals(name)) return;
        // If either target file exists, both copies are skipped.
        if (scoresFile.isFile() || historyFile.isFile()) return;
        File parent = dir.getParentFile();
        if (parent == null) return;
        File legacy = new File(parent, "TameGram".equals(name) ? "TetGram" : "tetgram");
        if (!legacy.isDirectory()) return;
        copyIfMissing(new File(legacy, "scores.json"), scoresFile);
        copyIfMissing(new File(legacy, "history.json"), historyFile);
    }

    private static void copyIfMissing(File src, File dst) {
        // A missing source or an existing destination skips the copy. On an IOException, any
        // partly written destination is deleted.
        if (!src.isFile() || dst.exists()) return;
        try {
            if (!dst.getParentFile().exists()) dst.getParentFile().mkdirs();
            writeAll(dst, readAll(src));
        } catch (IOException e) { dst.delete(); }
    }

    /** Reflective System.getenv; null if unavailable or blocked. */
    private static String safeGetenv(String name) {
        if (name == null) return null;
        try {
            // Called through reflection. Any Throwable, such as a missing method or a security
            // error, yields null, and callers treat that as unset.
            Object v = System.class.getMethod("getenv",
                    new Class[]{String.class}).invoke(null, new Object[]{ name });
            return v == null ? null : String.valueOf(v);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * An unreadable file gives an empty list here, while submit lets the same IOException
     * propagate. The list holds Entry objects.
     */
    public List loadScores() {
        try { return loadList(scoresFile); } catch (IOException e) { return new ArrayList(); }
    }
    public List loadHistory() {
        try { return loadList(historyFile); } catch (IOException e) { return new ArrayList(); }
    }

    /**
     * synchronized serialises the load-modify-save sequence only between calls on this instance.
     * A file that cannot be read or written throws, so a failed read never replaces stored entries.
     */
    public synchronized Entry submit(String callsign, int threat, int purges,
                                     int sector, int grid, String vector, String theme)
            throws IOException {
        Entry e = new Entry();
        // The id is the millisecond time in hex followed by a random value from 0 to 0xFFFE in
        // hex, with no padding, so its length varies.
        e.id = Long.toHexString(System.currentTimeMillis())
                + Integer.toHexString((int) (Math.random() * 0xFFFF));
        e.callsign = sanitize(callsign);
        e.threat = threat;
        e.purges = purges;
        e.sector = sector;
        e.grid = grid;
        e.vector = vector == null ? "random" : vector;
        e.theme = theme == null ? "AMBER" : theme;
        // ts is in seconds, while the id uses milliseconds.
        e.ts = System.currentTimeMillis() / 1000L;

        // History: always append, cap by newest MAX_HISTORY.
        List hist = loadList(historyFile);
        hist.add(e);
        if (hist.size() > MAX_HISTORY) {
            // For example, 501 entries give subList(1, 501), which drops the oldest at index 0.
            // The copy turns the subList view into a standalone list.
            hist = new ArrayList(hist.subList(hist.size() - MAX_HISTORY, hist.size()));
        }
        // History is saved before the scores are loaded, so if the scores step throws, the history
        // already holds the entry.
        saveList(historyFile, hist);

        // Leaderboard: by threat, highest first; ties newest first.
        List scores = loadList(scoresFile);
        scores.add(e);
        Collections.sort(scores, new Comparator() {
            public int compare(Object o1, Object o2) {
                Entry a = (Entry) o1;
                Entry b = (Entry) o2;
                // Sorted by threat, highest first, and then by ts, newest first. Collections.sort
                // is stable, so on equal threat and ts the appended new entry ranks after the
                // older one.
                if (a.threat != b.threat) return b.threat - a.threat;
                if (b.ts > a.ts) return 1;
                if (b.ts < a.ts) return -1;
                return 0;
            }
        });
        if (scores.size() > MAX_SCORES) {
            // The new entry may be cut here at once. It is still returned and stays in the
            // history.
            scores = new ArrayList(scores.subList(0, MAX_SCORES));
        }
        saveList(scoresFile, scores);
        return e;
    }

    /**
     * Trims the input, keeps letters, digits, space, '_', '-' and '.' up to 16 kept characters,
     * then trims again. Null or empty results become ANON. For example, "  ##Ace_1!!  " becomes
     * "Ace_1". Removing commas, quotes and braces keeps the callsign out of the way of loadList's
     * brace and comma scan.
     */
    private static String sanitize(String s) {
        if (s == null) return "ANON";
        String t = s.trim();
        if (t.length() == 0) return "ANON";
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < t.length() && out.length() < 16; i++) {
            char c = t.charAt(i);
            if (Character.isLetterOrDigit(c) || c == ' ' || c == '_'
                    || c == '-' || c == '.') {
                out.append(c);
            }
        }
        String r = out.toString().trim();
        return r.length() == 0 ? "ANON" : r;
    }

    // ---- Load / save ------------------------------------------------

    private List loadList(File f) throws IOException {
        List out = new ArrayList();
        if (!f.isFile()) return out;
        try {
            String all = readAll(f).trim();
            // Blank text or exactly "[]" after trimming gives an empty list.
            if (all.length() == 0 || all.equals("[]")) return out;
            int i = 0;
            while (i < all.length()) {
                int a = all.indexOf('{', i);
                if (a < 0) break;
                // Each object body is the text between a '{' and the next '}' after it. Scanning
                // then resumes after that '}'.
                int b = all.indexOf('}', a);
                if (b < 0) break;
                String obj = all.substring(a + 1, b);
                Entry e = parseObject(obj);
                if (e != null) out.add(e);
                i = b + 1;
            }
        } catch (RuntimeException ignored) {}
        return out;
    }

    private Entry parseObject(String body) {
        Entry e = new Entry();
        // A missing key keeps these defaults, and id stays null. The defaults passed to parseInt
        // and parseLong (sector 1, grid 32, and so on) apply only when the key is present but its
        // number does not parse. An absent sector stays 0.
        e.callsign = "ANON";
        e.vector = "random";
        e.theme = "AMBER";
        e.platform = "java-desktop";
        String[] parts = splitCsvNaive(body);
        for (int i = 0; i < parts.length; i++) {
            String kv = parts[i];
            int c = kv.indexOf(':');
            if (c < 0) continue;
            String k = kv.substring(0, c).trim();
            // Quotes are stripped anywhere in the key. In the value, only one matching pair of
            // outer quotes is removed.
            k = replaceAll(k, "\"", "");
            String v = kv.substring(c + 1).trim();
            if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) {
                v = v.substring(1, v.length() - 1);
            }
            // Unknown keys are ignored. A repeated key keeps its last value.
            if ("id".equals(k)) e.id = v;
            else if ("callsign".equals(k)) e.callsign = v;
            else if ("threat".equals(k)) e.threat = parseInt(v, 0);
            else if ("purges".equals(k)) e.purges = parseInt(v, 0);
            else if ("sector".equals(k)) e.sector = parseInt(v, 1);
            else if ("grid".equals(k)) e.grid = parseInt(v, 32);
            else if ("vector".equals(k)) e.vector = v;
            else if ("theme".equals(k)) e.theme = v;
            else if ("ts".equals(k)) e.ts = parseLong(v, 0L);
            else if ("platform".equals(k)) e.platform = v;
        }
        return e;
    }

    /**
     * Splits at every comma, with no regard for quotes. For example, "a:1,b:2," gives "a:1", "b:2"
     * and "". parseObject skips the empty piece because it has no colon.
     */
    private static String[] splitCsvNaive(String s) {
        List out = new ArrayList();
        if (s == null || s.length() == 0) return new String[0];
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == ',') {
                out.add(s.substring(start, i));
                start = i + 1;
            }
        }
        out.add(s.substring(start));
        return (String[]) out.toArray(new String[out.size()]);
    }

    /**
     * Replaces literal text, not a regex. A null input gives "".
     */
    private static String replaceAll(String s, String from, String to) {
        if (s == null) return "";
        StringBuffer r = new StringBuffer();
        int i = 0;
        while (i < s.length()) {
            int j = s.indexOf(from, i);
            if (j < 0) { r.append(s.substring(i)); break; }
            r.append(s.substring(i, j));
            r.append(to);
            i = j + from.length();
        }
        return r.toString();
    }

    private static int parseInt(String s, int dflt) {
        // Bad text, including null, returns dflt.
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return dflt; }
    }
    private static long parseLong(String s, long dflt) {
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return dflt; }
    }

    /**
     * Writes one object per line with a fixed key order and no spaces, rewriting the whole file
     * each time.
     */
    private void saveList(File f, List entries) throws IOException {
        StringBuffer sb = new StringBuffer();
        sb.append("[\n");
        for (int i = 0; i < entries.size(); i++) {
            Entry e = (Entry) entries.get(i);
            if (i > 0) sb.append(",\n");
            sb.append("  {");
            sb.append("\"id\":\"").append(esc(e.id)).append("\",");
            sb.append("\"callsign\":\"").append(esc(e.callsign)).append("\",");
            sb.append("\"threat\":").append(e.threat).append(",");
            sb.append("\"purges\":").append(e.purges).append(",");
            sb.append("\"sector\":").append(e.sector).append(",");
            sb.append("\"grid\":").append(e.grid).append(",");
            sb.append("\"vector\":\"").append(esc(e.vector)).append("\",");
            sb.append("\"theme\":\"").append(esc(e.theme)).append("\",");
            sb.append("\"ts\":").append(e.ts).append(",");
            sb.append("\"platform\":\"").append(esc(e.platform)).append("\"");
            sb.append("}");
        }
        sb.append("\n]\n");
        File parent = f.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        writeAll(f, sb.toString());
    }

    private static String esc(String s) {
        if (s == null) return "";
        // Backslashes are doubled first and quotes escaped second, so the backslashes added for
        // quotes are not doubled again. For example, a"b\ becomes a\"b\\.
        String r = replaceAll(s, "\\", "\\\\");
        r = replaceAll(r, "\"", "\\\"");
        return r;
    }

    // ---- Portable file IO ---------------------------------------------

    private static InputStreamReader openReader(File f) throws IOException {
        FileInputStream in = new FileInputStream(f);
        try {
            // Tries the charset name "UTF-8", then "UTF8", and finally the platform default.
            return new InputStreamReader(in, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            try {
                return new InputStreamReader(in, "UTF8");
            } catch (UnsupportedEncodingException e2) {
                return new InputStreamReader(in);
            }
        }
    }

    private static OutputStreamWriter openWriter(File f) throws IOException {
        FileOutputStream out = new FileOutputStream(f);
        try {
            return new OutputStreamWriter(out, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            try {
                return new OutputStreamWriter(out, "UTF8");
            } catch (UnsupportedEncodingException e2) {
                return new OutputStreamWriter(out);
            }
        }
    }

    private static String readAll(File f) throws IOException {
        StringBuffer sb = new StringBuffer();
        BufferedReader r = new BufferedReader(openReader(f));
        try {
            char[] buf = new char[4096];
            int n;
            while ((n = r.read(buf)) >= 0) sb.append(buf, 0, n);
        } finally { r.close(); }
        return sb.toString();
    }

    private static void writeAll(File f, String content) throws IOException {
        BufferedWriter w = new BufferedWriter(openWriter(f));
        // FileOutputStream truncates an existing file. Closing in finally flushes the buffer.
        try { w.write(content); } finally { w.close(); }
    }
}
