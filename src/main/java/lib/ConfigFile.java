/*
 * Loads "key: value" text resources into a Hashtable and serves typed lookups over them. load
 * finds "<name>.txt" beside the class, parses it through the constructor and keeps the result in a
 * static cache keyed by name. loadIfPresent does the same but returns false instead of throwing
 * when the resource is missing, and clearCache drops the whole cache. reverse builds a
 * value-to-key view of a loaded file. The getters read the parsed table and fall back to the
 * caller's default when a key is absent, and equality is decided by path alone.
 */
package lib;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

public final class ConfigFile {

    /**
     * Passed on unchanged to every ConfigFile created by load, loadIfPresent and reverse.
     */
    private final SystemInfo environment;

    /**
     * Holds the name given to load (without ".txt"), or that name plus "/REVERSE" for reversed
     * views; equals and getBaseName read it.
     */
    public String path;

    private Hashtable properties = new Hashtable();

    /**
     * Created lazily by load, loadIfPresent and reverse, and set back to null by clearCache.
     */
    private static Hashtable cache = null;

    // Parses "key: value" lines; lines starting with '#' or "//" are comments
    ConfigFile(SystemInfo sysEnvironment, String resourcePath, InputStream in) {
        this.environment = sysEnvironment;
        this.path = resourcePath;
        // A null stream yields an empty table, which reverse relies on before replacing it.
        if (in == null) {
            return;
        }
        try {
            InputStreamReader reader = new InputStreamReader(in, "ISO-8859-1");
            // Each outer pass parses the first line in the buffer and then shifts the rest down;
            // the inner loop tops the buffer up first, so the window always starts at the
            // beginning of a line.
            char[] buf = new char[1168];
            int filled = 0;
            boolean eof = false;
            while (!eof || filled > 0) {
                while (filled < buf.length && !eof) {
                    int n;
                    if ((n = reader.read(buf, filled, buf.length - filled)) < 0) {
                        eof = true;
                    } else {
                        filled += n;
                    }
                }
                if (filled > 0) {
                    // Positions within the current line; -1 means not seen yet.
                    int lineStart = -1;
                    int commentStart = -1;
                    int lineEnd = -1;
                    int nextStart = -1;
                    int colon = -1;
                    for (int pos = 0; pos < filled; pos++) {
                        char ch = buf[pos];
                        char next = (pos + 1 < filled) ? buf[pos + 1] : (char) 0;
                        if (ch == '\n' || ch == '\r') {
                            lineEnd = pos;
                            // A pair such as "\r\n" is consumed as one break, so the next line
                            // starts after both characters.
                            if (next == '\n' || next == '\r') {
                                pos++;
                            }
                            nextStart = pos + 1;
                            break;
                        }
                        // Set only at the first non-blank character, so a "#" or "//" after other
                        // text stays part of the value.
                        if (lineStart < 0 && commentStart < 0
                                && (ch == '#' || (ch == '/' && next == '/'))) {
                            commentStart = pos;
                        }
                        if (lineStart < 0 && ch != ' ' && ch != '\t') {
                            lineStart = pos;
                        }
                        // Only the first colon splits, e.g. "url: a:b" gives key "url" and value
                        // "a:b".
                        if (ch == ':' && colon < 0) {
                            colon = pos;
                        }
                    }
                    // With no break in the buffer, the rest counts as one line: the last
                    // unterminated line at end of input or, with a full buffer, the text read so
                    // far.
                    if (lineEnd < 0) {
                        lineEnd = filled;
                        nextStart = filled;
                    }
                    if (nextStart < 0) {
                        nextStart = lineEnd;
                    }
                    // Skips blank lines, lines whose first non-blank character opens a comment,
                    // and lines without a colon.
                    if (lineStart >= 0
                            && !(lineStart == commentStart && commentStart >= 0)
                            && colon >= 0) {
                        // The key starts at buffer index 0, so trim alone removes leading blanks;
                        // e.g. "  Class : a.B " stores "Class" -> "a.B". A repeated key overwrites
                        // the earlier value.
                        String key = String.valueOf(buf, 0, colon).trim();
                        String value = String.valueOf(buf, colon + 1, lineEnd - (colon + 1)).trim();
                        properties.put(key, value);
                    }
                    // Drops the consumed line and its break, moving any remaining characters to
                    // the front for the next pass.
                    filled -= nextStart;
                    if (filled > 0) {
                        System.arraycopy(buf, nextStart, buf, 0, filled);
                    }
                }
            }
            reader.close();
        } catch (Throwable t) {
        }
    }

    public final ConfigFile load(String name) {
        if (cache == null) {
            cache = new Hashtable();
        }
        // The cache is static, so every ConfigFile instance shares one set of loaded files keyed by
        // name.
        if (cache.containsKey(name)) {
            return (ConfigFile) cache.get(name);
        }
        // Class.getResourceAsStream resolves a relative name against this class's package, so "ui"
        // maps to "ui.txt" next to ConfigFile.
        String resource = name + ".txt";
        InputStream resourceStream;
        if ((resourceStream = getClass().getResourceAsStream(resource)) == null) {
            throw new IllegalStateException("not found:" + resource);
        }
        ConfigFile config;
        try {
            config = new ConfigFile(environment, name, resourceStream);
        } finally {
            try {
                resourceStream.close();
            } catch (Throwable t) {
            }
        }
        cache.put(name, config);
        return config;
    }

    public final ConfigFile reverse(String name) {
        if (cache == null) {
            cache = new Hashtable();
        }
        // The suffix keeps the reversed view's cache key and path apart from the file's own.
        String cacheKey = name + "/REVERSE";
        if (cache.containsKey(cacheKey)) {
            return (ConfigFile) cache.get(cacheKey);
        }
        ConfigFile original = load(name);
        Enumeration keys = original.properties.keys();
        Hashtable reversedProps = new Hashtable();
        // Each value becomes a key. When two keys share a value, the one the enumeration yields
        // last wins, and Hashtable gives no fixed order.
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            reversedProps.put((String) original.properties.get(key), key);
        }
        ConfigFile result = new ConfigFile(environment, cacheKey, null);
        result.properties = reversedProps;
        return result;
    }

    /**
     * Returns true if the name is cached or its resource was found and parsed.
     */
    public final boolean loadIfPresent(String name) {
        if (cache != null && cache.containsKey(name)) {
            return true;
        }
        String resource = name + ".txt";
        InputStream resourceStream;
        if ((resourceStream = getClass().getResourceAsStream(resource)) == null) {
            return false;
        }
        ConfigFile config = new ConfigFile(environment, name, resourceStream);
        if (cache == null) {
            cache = new Hashtable();
        }
        cache.put(name, config);
        return true;
    }

    public final String getBaseName() {
        int slashPos = -1;
        // Walks every slash; e.g. "a/b/c" ends with slashPos 3 and returns "c". A path with no
        // slash is returned whole.
        for (int pos = path.indexOf('/'); pos >= 0; pos = path.indexOf('/', pos + 1)) {
            slashPos = pos;
        }
        return path.substring(slashPos + 1);
    }

    public final String getString(String key, String defaultValue) {
        if (!properties.containsKey(key)) {
            return defaultValue;
        }
        return (String) properties.get(key);
    }

    /**
     * A value that is present but not numeric throws NumberFormatException instead of returning
     * the default.
     */
    public final int getInt(String key, int defaultValue) {
        if (!properties.containsKey(key)) {
            return defaultValue;
        }
        return Integer.parseInt((String) properties.get(key));
    }

    /**
     * Each list entry is read as base 16; e.g. list "1A ff" with hexValue 255 returns true at the
     * second entry. An entry that is not hex throws NumberFormatException when it is reached.
     */
    public final boolean hasHexValue(String key, long hexValue) {
        String[] values = getList(key);
        for (int i = 0; i < values.length; i++) {
            if (Long.parseLong(values[i], 16) == hexValue) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the exact strings "true" and "false" are accepted; any other stored value throws a
     * RuntimeException carrying the key.
     */
    public final boolean getBoolean(String key, boolean defaultValue) {
        if (!properties.containsKey(key)) {
            return defaultValue;
        }
        String val;
        if ((val = (String) properties.get(key)).equals("true")) {
            return true;
        }
        if (val.equals("false")) {
            return false;
        }
        throw new RuntimeException(key);
    }

    public final String[] getList(String key) {
        // A missing key passes the empty string to splitWords.
        return SystemInfo.splitWords(getString(key, ""));
    }

    public final boolean equals(Object other) {
        if (other instanceof ConfigFile) {
            return ((ConfigFile) other).path.equals(path);
        }
        return super.equals(other);
    }

    /**
     * Setting the field to null makes the next load start a fresh table; ConfigFile objects
     * already handed out stay usable.
     */
    public static final void clearCache() {
        if (cache == null) {
            return;
        }
        cache.clear();
        cache = null;
    }
}
