/*
 * Recursive-descent JSON reader with one cursor i that value, string and space all advance. parse
 * builds one reader, reads one value, skips trailing whitespace and demands that the cursor
 * reached the end. Objects become LinkedHashMaps in key order, arrays become ArrayLists, numbers
 * become Doubles, and JSON null stays null. Any syntax error throws IllegalArgumentException with
 * the cursor offset. The static accessors then read the tree by type, giving a default instead of
 * throwing.
 */
package local.eve.fantasytv.livepreview.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON parser for bar data. The input is page-supplied and parsed as data
 * by a character scan. Depth and size are capped.
 */
public final class BarJson {
    /**
     * The top value is depth 0 and value throws past 24, so at most 25 levels of nesting parse.
     */
    private static final int MAX_DEPTH = 24;
    /**
     * Checked on the char count before any scanning.
     */
    private static final int MAX_LENGTH = 1048576;

    private final String s;
    private int i;

    private BarJson(String s) {
        this.s = s;
    }

    public static Object parse(String text) {
        if (text == null || text.length() > MAX_LENGTH) {
            throw new IllegalArgumentException("json size");
        }
        BarJson p = new BarJson(text);
        Object v = p.value(0);
        p.space();
        // Rejects text after the first value, e.g. "1 2".
        if (p.i != text.length()) {
            throw new IllegalArgumentException("json tail");
        }
        return v;
    }

    private void space() {
        while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) {
            i++;
        }
    }

    private IllegalArgumentException bad() {
        return new IllegalArgumentException("json at " + i);
    }

    private Object value(int depth) {
        if (depth > MAX_DEPTH) {
            throw bad();
        }
        space();
        if (i >= s.length()) {
            throw bad();
        }
        char c = s.charAt(i);
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<>();
            i++;
            space();
            if (i < s.length() && s.charAt(i) == '}') {
                i++;
                return map;
            }
            while (true) {
                space();
                // Keys must be strings, so a trailing comma as in {"a":1,} fails here.
                if (i >= s.length() || s.charAt(i) != '"') {
                    throw bad();
                }
                String key = string();
                space();
                if (i >= s.length() || s.charAt(i++) != ':') {
                    throw bad();
                }
                // A repeated key keeps its first position in the map but takes the later value.
                map.put(key, value(depth + 1));
                space();
                if (i >= s.length()) {
                    throw bad();
                }
                char d = s.charAt(i++);
                if (d == '}') {
                    return map;
                }
                if (d != ',') {
                    throw bad();
                }
            }
        }
        if (c == '[') {
            List<Object> list = new ArrayList<>();
            i++;
            space();
            if (i < s.length() && s.charAt(i) == ']') {
                i++;
                return list;
            }
            while (true) {
                // A trailing comma as in [1,] fails because value finds no token at the closing
                // bracket.
                list.add(value(depth + 1));
                space();
                if (i >= s.length()) {
                    throw bad();
                }
                char d = s.charAt(i++);
                if (d == ']') {
                    return list;
                }
                if (d != ',') {
                    throw bad();
                }
            }
        }
        if (c == '"') {
            return string();
        }
        // Literals match by prefix, so "trueX" reads true and then fails at the next separator or
        // the tail check.
        if (s.startsWith("true", i)) {
            i += 4;
            return Boolean.TRUE;
        }
        if (s.startsWith("false", i)) {
            i += 5;
            return Boolean.FALSE;
        }
        if (s.startsWith("null", i)) {
            i += 4;
            return null;
        }
        int start = i;
        // Sign, digit, dot and exponent chars are gathered loosely and given to Double.valueOf, so
        // +1, 01 and .5 are accepted while 1.2.3 throws; letters such as NaN never get here.
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
            i++;
        }
        if (start == i) {
            throw bad();
        }
        try {
            return Double.valueOf(s.substring(start, i));
        } catch (NumberFormatException e) {
            throw bad();
        }
    }

    private String string() {
        StringBuilder sb = new StringBuilder();
        // Skips the opening quote, which the caller has already checked.
        i++;
        while (i < s.length()) {
            char c = s.charAt(i++);
            if (c == '"') {
                return sb.toString();
            }
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            if (i >= s.length()) {
                throw bad();
            }
            char e = s.charAt(i++);
            switch (e) {
                case '"':
                case '\\':
                case '/':
                    sb.append(e);
                    break;
                case 'n':
                    sb.append('\n');
                    break;
                case 't':
                    sb.append('\t');
                    break;
                case 'r':
                    sb.append('\r');
                    break;
                case 'b':
                    sb.append('\b');
                    break;
                case 'f':
                    sb.append('\f');
                    break;
                case 'u':
                    if (i + 4 > s.length()) {
                        throw bad();
                    }
                    try {
                        // Four hex digits give one UTF-16 unit; a surrogate pair arrives as two
                        // escapes and is appended one unit at a time.
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    } catch (NumberFormatException ex) {
                        throw bad();
                    }
                    i += 4;
                    break;
                default:
                    throw bad();
            }
        }
        // Input ended before the closing quote.
        throw bad();
    }

    // typed field access -- a wrong type reads as the neutral fallback

    @SuppressWarnings("unchecked")
    public static Map<String, Object> obj(Object v) {
        // A wrong type gives an empty immutable map, so callers can chain get calls without null
        // checks.
        return v instanceof Map ? (Map<String, Object>) v : Collections.<String, Object>emptyMap();
    }

    @SuppressWarnings("unchecked")
    public static List<Object> arr(Object v) {
        return v instanceof List ? (List<Object>) v : Collections.<Object>emptyList();
    }

    public static String str(Object v, String def) {
        return v instanceof String ? (String) v : def;
    }

    public static boolean bool(Object v) {
        // Only a parsed true counts; the string "true" or the number 1 read false.
        return Boolean.TRUE.equals(v);
    }

    /** a number within [min,max], else def */
    public static float num(Object v, float min, float max, float def) {
        // Every parsed number is a Double, so this only rejects other types.
        if (!(v instanceof Double)) {
            return def;
        }
        double d = (Double) v;
        // Out-of-range values give def rather than a clamp; 1e999 parses as infinity and so also
        // gives def.
        if (Double.isNaN(d) || d < min || d > max) {
            return def;
        }
        return (float) d;
    }

    /** an unsigned 32-bit 0xAARRGGBB value as int, else def */
    public static int color(Object v, int def) {
        if (!(v instanceof Double)) {
            return def;
        }
        double d = (Double) v;
        if (Double.isNaN(d) || d < 0 || d > 4294967295d) {
            return def;
        }
        // Going through long keeps the bit pattern above 2^31-1: 4294967295 becomes -1
        // (0xFFFFFFFF), and fractions are cut toward zero.
        return (int) (long) d;
    }
}
