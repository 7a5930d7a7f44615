/*
 * Keeps the @font-face blocks of one stylesheet that carry a quoted family, a three-digit weight
 * and a woff2 url, then answers lookups against that fixed list. face walks a comma-separated
 * family list in order. A generic keyword returns no asset, a known family returns the rule
 * nearest in weight as a .ttf asset path, and an unmatched list falls back to sans-serif.
 */
package local.eve.fantasytv.livepreview.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves a CSS font-family list against the @font-face rules of a
 * stylesheet. The asset path is built from a validated captured file name.
 *
 * <p>A face is reported as variable when another rule of the same family
 * points at the same file.
 */
public final class BarFonts {
    private static final class Rule {
        String family; // lowercase
        int weight;
        String file;
    }

    public static final class Face {
        public final String asset;
        public final String generic;
        public final int weight;
        public final boolean variable;

        Face(String asset, String generic, int weight, boolean variable) {
            this.asset = asset;
            this.generic = generic;
            this.weight = weight;
            this.variable = variable;
        }
    }

    private final List<Rule> rules = new ArrayList<>();

    public BarFonts(String css) {
        // A block missing any of the three fields is dropped without error.
        Matcher m = Pattern.compile("@font-face\\s*\\{([^}]*)\\}")
                .matcher(css == null ? "" : css);
        while (m.find()) {
            Matcher family = Pattern.compile("font-family:\\s*'([^']{1,60})'").matcher(m.group(1));
            Matcher weight = Pattern.compile("font-weight:\\s*([0-9]{3})\\s*;").matcher(m.group(1));
            // Only letters, digits and hyphens pass, so the asset path built in face cannot gain
            // slashes or dots.
            Matcher file = Pattern.compile("src:\\s*url\\(([A-Za-z0-9][A-Za-z0-9-]{0,60})\\.woff2\\)")
                    .matcher(m.group(1));
            if (family.find() && weight.find() && file.find()) {
                Rule r = new Rule();
                r.family = family.group(1).toLowerCase(Locale.ROOT);
                r.weight = Integer.parseInt(weight.group(1));
                r.file = file.group(1);
                rules.add(r);
            }
        }
    }

    public int size() {
        return rules.size();
    }

    public Face face(String families, int weight) {
        // A null list becomes one empty name, which no rule carries, so it ends in the sans-serif
        // result.
        for (String part : (families == null ? "" : families).split(",")) {
            // Strips one leading and one trailing quote, so 'My Font' looks up my font.
            String name = part.trim()
                    .replaceAll("^[\"']|[\"']$", "")
                    .toLowerCase(Locale.ROOT);
            if (name.equals("serif") || name.equals("monospace") || name.equals("sans-serif")) {
                // Weight is clamped to 1..1000, e.g. 1200 becomes 1000.
                return new Face(null, name, Math.max(1, Math.min(1000, weight)), false);
            }
            Rule best = null;
            for (Rule r : rules) {
                if (r.family.equals(name) && (best == null || closer(r.weight, best.weight, weight))) {
                    best = r;
                }
            }
            if (best == null) {
                continue;
            }
            boolean variable = false;
            for (Rule r : rules) {
                if (r != best && r.family.equals(name) && r.file.equals(best.file)) {
                    variable = true;
                }
            }
            // generic scans the whole list, so "Foo, monospace" pairs Foo's asset with monospace;
            // the weight is the rule's, not the requested one.
            return new Face("fonts/ttf/" + best.file + ".ttf", generic(families), best.weight, variable);
        }
        return new Face(null, "sans-serif", Math.max(1, Math.min(1000, weight)), false);
    }

    /** Nearest weight; on a tie, requests of 500 and above prefer the heavier, below 500 the lighter. */
    static boolean closer(int candidate, int best, int weight) {
        // Example: a request of 450 with rules 400 and 500 ties at 50, so 400 wins; a request of
        // 500 with rules 400 and 600 picks 600.
        int dc = Math.abs(candidate - weight);
        int db = Math.abs(best - weight);
        if (dc != db) {
            return dc < db;
        }
        return weight >= 500 ? candidate > best : candidate < best;
    }

    static String generic(String families) {
        // Quotes are not stripped here, so only bare serif or monospace entries count.
        for (String part : families.split(",")) {
            String name = part.trim().toLowerCase(Locale.ROOT);
            if (name.equals("serif") || name.equals("monospace")) {
                return name;
            }
        }
        return "sans-serif";
    }
}
