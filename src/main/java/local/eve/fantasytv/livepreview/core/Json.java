/*
 * Reads and writes the site's JSON strictly. parse() hands the text to BarJson, and callers then
 * check each value with object(), keys(), text() and number(), each of which throws
 * IllegalArgumentException on anything off. encode() writes a flat object back in a form parse()
 * reads again.
 */
package local.eve.fantasytv.livepreview.core;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Strict reading of the site's answers on top of the BarJson parser: where BarJson's typed
 * access falls back to a neutral value, every check here throws IllegalArgumentException.
 */
public final class Json {
    private Json() {
    }

    public static Object parse(String text) {
        return BarJson.parse(text);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> object(Object v) {
        // A null value fails here too, since instanceof is false for null.
        if (!(v instanceof Map)) {
            throw new IllegalArgumentException("json object expected");
        }
        return (Map<String, Object>) v;
    }

    /** Any key outside the allowed list throws; missing keys are allowed. */
    public static void keys(Map<String, Object> map, String... allowed) {
        List<String> names = Arrays.asList(allowed);
        for (String key : map.keySet()) {
            // Repeated allowed names are harmless, and an empty allowed list accepts only the
            // empty object.
            if (!names.contains(key)) {
                throw new IllegalArgumentException("unexpected key " + key);
            }
        }
    }

    public static String text(Object v) {
        if (!(v instanceof String)) {
            throw new IllegalArgumentException("json string expected");
        }
        return (String) v;
    }

    /** An integral number as long; fractions, infinities and other types throw. */
    public static long number(Object v) {
        // BarJson reads every number as a Double; anything else reads as NaN, which fails the check.
        double d = v instanceof Double ? (Double) v : Double.NaN;
        // NaN fails the second test because NaN never equals itself. For example, 2.5 floors to
        // 2.0 and throws, 1e19 is at least Long.MAX_VALUE and throws, and 7.0 returns 7.
        if (Math.abs(d) >= Long.MAX_VALUE || d != Math.floor(d)) {
            throw new IllegalArgumentException("json whole number expected");
        }
        return (long) d;
    }

    /** Strings, whole numbers and booleans back to JSON text that parse() reads again. */
    public static String encode(Map<String, ?> map) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            // The builder holds only "{" before the first entry, so a comma goes before every
            // entry but the first. An empty map gives "{}".
            if (sb.length() > 1) {
                sb.append(',');
            }
            quote(sb, entry.getKey());
            sb.append(':');
            Object v = entry.getValue();
            if (v instanceof String) {
                quote(sb, (String) v);
            } else if (v instanceof Long || v instanceof Integer || v instanceof Boolean) {
                sb.append(v);
            } else {
                throw new IllegalArgumentException("cannot encode " + v);
            }
        }
        return sb.append('}').toString();
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
    }
}
