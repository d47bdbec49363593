package unnamed;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A text data file of "key=value" lines (UTF-8). A list value is split on commas by getInts and
 * getStrings. A missing key gives 0 from getInt and null from the others.
 */
public final class ConfigFile {
    private Hashtable values = new Hashtable();

    /** Reads the file, or returns null when it is missing. */
    public static final ConfigFile load(String path) {
        String[] lines = readLines(path);
        if (lines == null) {
            return null;
        }
        ConfigFile cf = new ConfigFile();
        for (int i = 0; i < lines.length; i++) {
            // The split is at the first '=', so a value may contain '='.
            int p = lines[i].indexOf('=');
            // Lines without '=' or starting with it are skipped. A repeated key keeps its last
            // value.
            if (p > 0) {
                cf.values.put(lines[i].substring(0, p).trim(), lines[i].substring(p + 1).trim());
            }
        }
        return cf;
    }

    /** The non-empty lines of a resource, trimmed, or null when it is missing. */
    public static final String[] readLines(String path) {
        String text;
        try {
            // Paths used here start with '/' and so resolve from the archive root.
            InputStream in = "".getClass().getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            // Reading stops at end of stream (-1) and also on a read of 0 bytes.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            text = new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            // Any read or decoding error is treated like a missing file.
            return null;
        }
        Vector v = new Vector();
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            // The i == length case keeps a last line that has no newline. A '\r' before '\n' is
            // removed by trim.
            if (i == text.length() || text.charAt(i) == '\n') {
                String line = text.substring(start, i).trim();
                // A byte order mark at the start of the file is dropped.
                if (line.length() > 0 && line.charAt(0) == '\ufeff') {
                    line = line.substring(1).trim();
                }
                if (line.length() > 0) {
                    v.addElement(line);
                }
                start = i + 1;
            }
        }
        String[] lines = new String[v.size()];
        v.copyInto(lines);
        return lines;
    }

    public final String getString(String key) {
        return (String) values.get(key);
    }

    public final int getInt(String key) {
        String s = getString(key);
        return s == null ? 0 : GameUtil.parseInt(s);
    }

    public final String[] getStrings(String key) {
        String s = getString(key);
        if (s == null) {
            return null;
        }
        // Each part is trimmed: "a, b" gives {"a","b"}.
        String[] parts = GameUtil.split(s, ",");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }

    public final int[] getInts(String key) {
        String s = getString(key);
        // An empty value gives null, like a missing key.
        return s == null || s.length() == 0 ? null : GameUtil.splitInts(s, ",");
    }

    public final void close() {
        values.clear();
    }
}
