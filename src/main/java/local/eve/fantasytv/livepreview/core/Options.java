/*
 * Holds each option's choice as an index into its Spec's value list, built from a saved string map
 * and turned back into one by asMap(). step() moves an index with wrap-round, and label() reads
 * the value back. spec() finds an option by key and throws for an unknown one.
 */
package local.eve.fantasytv.livepreview.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The overlay's look. Each option is saved as the string of its shown value; an unknown key or
 * value falls back to the option's default.
 */
public final class Options {

    /** One option: its saved key, its shown name and the values it steps through. */
    public static final class Spec {
        public final String key;
        public final String label;
        final List<String> values;
        /**
         * Index into values, used when the saved value is missing or unknown.
         */
        final int fallback;

        Spec(String key, String label, int fallback, String... values) {
            this.key = key;
            this.label = label;
            this.fallback = fallback;
            this.values = Arrays.asList(values);
        }
    }

    /** edge: where the overlay window sits. size: the overlay's text size. */
    public static final List<Spec> SPECS = Collections.unmodifiableList(Arrays.asList(
            new Spec("edge", "Position", 0, "Bottom", "Top"),
            new Spec("size", "Text size", 1, "Small", "Medium", "Large")));

    /**
     * Maps each key to an index into that option's values. Insertion order follows SPECS, so
     * asMap() lists edge before size.
     */
    private final Map<String, Integer> chosen = new LinkedHashMap<String, Integer>();

    public Options(Map<String, ?> saved) {
        for (Spec s : SPECS) {
            // indexOf gives -1 for a missing key, a null or a value not in the list, and all of
            // these fall back. For example, size "Huge" becomes index 1, Medium.
            int k = s.values.indexOf(saved.get(s.key));
            chosen.put(s.key, k < 0 ? s.fallback : k);
        }
    }

    public static Options defaults() {
        return new Options(Collections.<String, Object>emptyMap());
    }

    public static Spec spec(String key) {
        for (Spec s : SPECS) {
            if (s.key.equals(key)) {
                return s;
            }
        }
        throw new IllegalArgumentException("no option " + key);
    }

    /** Moves to the next (+1) or previous (-1) value, wrapping round at either end. */
    public void step(String key, int delta) {
        Spec s = spec(key);
        // floorMod keeps the index in range when stepping below zero. For example, size at Small
        // (0) minus 1 gives 2, Large.
        chosen.put(s.key, Math.floorMod(chosen.get(s.key) + delta, s.values.size()));
    }

    /** The shown value, which is also the saved one. */
    public String label(String key) {
        // An unknown key throws in spec() before chosen is read.
        return spec(key).values.get(chosen.get(key));
    }

    public Map<String, String> asMap() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (Spec s : SPECS) {
            map.put(s.key, label(s.key));
        }
        return map;
    }
}
