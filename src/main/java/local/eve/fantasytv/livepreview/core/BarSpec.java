/*
 * Turns one JSON text from the page into a frame. parse reads the root through BarJson and builds
 * the Look with look. It then reads up to MAX_ITEMS items with item, which reads chips and text
 * runs through runs, and box checks every [l,t,w,h] rectangle. Optional values out of range take a
 * default. A bad look, gen, speed or tail, or an invalid item, turns the frame off but keeps its
 * gen, and any runtime failure, a JSON syntax error included, gives OFF. resolveStops,
 * gradientLine and passEnd are numeric helpers that read no frame state.
 */
package local.eve.fantasytv.livepreview.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One parsed bar frame. Every value read from the page is shape-, count-
 * and range-checked; unrecognised fields are ignored, and a frame whose
 * required fields are invalid parses as an off frame.
 */
public final class BarSpec {
    /**
     * Coordinate bound: box positions lie in -FAR..FAR and sizes in 0..FAR.
     */
    static final float FAR = 100000.0F;
    /**
     * Chips, items and runs past these counts are dropped, run text past MAX_TEXT chars is cut,
     * and a gradient with more than MAX_STOPS stops is not set.
     */
    static final int MAX_CHIPS = 12;
    static final int MAX_ITEMS = 16;
    static final int MAX_RUNS = 24;
    static final int MAX_STOPS = 8;
    static final int MAX_TEXT = 240;

    /** false when the bar is not shown for this frame. */
    public final boolean on;
    /**
     * Page generation in 0..1e9, or -1 when missing or out of range; off frames carry it too.
     */
    public final int gen;
    /**
     * Accepted only in 20..2000; anything else turns the frame off.
     */
    public final float speed;
    /**
     * Accepted only in 0..2000; anything else turns the frame off.
     */
    public final float tail;
    public final boolean hideWhenIdle;
    /** hold=true: items are discarded */
    public final boolean hold;
    public final Look look;
    public final List<Item> items;

    /**
     * Result of any parse failure: gen -1, a null look and no items.
     */
    public static final BarSpec OFF = new BarSpec(false, -1, 0, 0, false, false, null,
            Collections.<Item>emptyList());

    private BarSpec(boolean on, int gen, float speed, float tail, boolean hideWhenIdle,
            boolean hold, Look look, List<Item> items) {
        this.on = on;
        this.gen = gen;
        this.speed = speed;
        this.tail = tail;
        this.hideWhenIdle = hideWhenIdle;
        this.hold = hold;
        this.look = look;
        this.items = items;
    }

    /** off-frame that still carries this frame's gen */
    private static BarSpec off(int gen) {
        return new BarSpec(false, gen, 0, 0, false, false, null,
                Collections.<Item>emptyList());
    }

    public static BarSpec parse(String json) {
        try {
            Map<String, Object> root = BarJson.obj(BarJson.parse(json));
            // The float is cast to int, so 12.7 gives 12, and large values keep only float
            // precision: 123456789 comes back as 123456792.
            int gen = (int) BarJson.num(root.get("gen"), 0, 1_000_000_000f, -1);
            // on must be a literal true; otherwise nothing else is read.
            if (!BarJson.bool(root.get("on"))) {
                return off(gen);
            }
            Look look = look(BarJson.obj(root.get("look")));
            float speed = BarJson.num(root.get("speed"), 20, 2000, 0);
            float tail = BarJson.num(root.get("tail"), 0, 2000, -1);
            // The out-of-range defaults 0 and -1 serve as markers for a bad speed and tail.
            if (look == null || gen < 0 || speed == 0 || tail < 0) {
                return off(gen);
            }
            List<Item> items = new ArrayList<>();
            for (Object o : BarJson.arr(root.get("items"))) {
                // Entries after the sixteenth are not even validated.
                if (items.size() == MAX_ITEMS) {
                    break;
                }
                Item it = item(BarJson.obj(o));
                if (it == null) {
                    return off(gen); // an invalid item rejects the whole frame
                }
                items.add(it);
            }
            boolean hold = BarJson.bool(root.get("hold"));
            // Items are validated before hold clears them, so an invalid item turns even a hold
            // frame off.
            if (hold) {
                items.clear();
            }
            // hideWhenIdle is set only when idle is exactly the string hide.
            return new BarSpec(true, gen, speed, tail, "hide".equals(BarJson.str(root.get("idle"), "")),
                    hold, look, Collections.unmodifiableList(items));
        } catch (RuntimeException e) {
            // malformed input maps to OFF, never to a crash
            return OFF;
        }
    }

    /** [l,t,w,h] within bounds; anything else rejects the box */
    static float[] box(Object o) {
        // num never returns NaN for an accepted number, so NaN as its default marks a field that
        // failed its range.
        List<Object> a = BarJson.arr(o);
        if (a.size() != 4) {
            return null;
        }
        float l = BarJson.num(a.get(0), -FAR, FAR, Float.NaN);
        float t = BarJson.num(a.get(1), -FAR, FAR, Float.NaN);
        // A negative width or height rejects the whole box.
        float w = BarJson.num(a.get(2), 0, FAR, Float.NaN);
        float h = BarJson.num(a.get(3), 0, FAR, Float.NaN);
        if (Float.isNaN(l) || Float.isNaN(t) || Float.isNaN(w) || Float.isNaN(h)) {
            return null;
        }
        return new float[]{l, t, w, h};
    }

    static List<Run> runs(Object o) {
        List<Run> out = new ArrayList<>();
        for (Object ro : BarJson.arr(o)) {
            if (out.size() == MAX_RUNS) {
                break;
            }
            Map<String, Object> r = BarJson.obj(ro);
            float[] b = box(r.get("box"));
            String text = BarJson.str(r.get("t"), "");
            // A size outside 4..400 reads as 0 and the run is skipped.
            float size = BarJson.num(r.get("sz"), 4, 400, 0);
            if (b == null || text.isEmpty() || size == 0) {
                continue; // invalid runs are skipped
            }
            if (text.length() > MAX_TEXT) {
                // E.g. a 300-char text keeps its first 240 UTF-16 units.
                text = text.substring(0, MAX_TEXT);
            }
            // Optional fields fall back instead of dropping the run: family sans-serif, spacing 0,
            // color 0xFFFFFFFF and weight 400, cut to int.
            out.add(new Run(text, BarJson.str(r.get("fam"), "sans-serif"),
                    b[0], b[1], b[2], b[3], size, BarJson.num(r.get("ls"), -20, 60, 0),
                    BarJson.color(r.get("c"), 0xFFFFFFFF),
                    (int) BarJson.num(r.get("wt"), 1, 1000, 400), BarJson.bool(r.get("it"))));
        }
        return Collections.unmodifiableList(out);
    }

    static Item item(Map<String, Object> m) {
        float[] box = box(m.get("box"));
        // An item needs a valid box of positive width; a null here makes parse turn the whole
        // frame off.
        if (box == null || box[2] <= 0) {
            return null;
        }
        List<Chip> chips = new ArrayList<>();
        for (Object co : BarJson.arr(m.get("chips"))) {
            if (chips.size() == MAX_CHIPS) {
                break;
            }
            Map<String, Object> c = BarJson.obj(co);
            float[] b = box(c.get("box"));
            // A chip with a bad box is skipped without counting toward MAX_CHIPS.
            if (b == null) {
                continue;
            }
            chips.add(new Chip(b[0], b[1], b[2], b[3], BarJson.num(c.get("r"), 0, 200, 0),
                    BarJson.color(c.get("c"), 0)));
        }
        // sep must be a two-element [width, color] array; any other shape gives width 0 and color
        // 0.
        List<Object> sep = BarJson.arr(m.get("sep"));
        return new Item(box[0], box[1], box[2], box[3],
                sep.size() == 2 ? BarJson.num(sep.get(0), 0, 40, 0) : 0,
                sep.size() == 2 ? BarJson.color(sep.get(1), 0) : 0,
                BarJson.bool(m.get("fresh")), Collections.unmodifiableList(chips),
                runs(m.get("runs")));
    }

    /* The gradient is only set when it has 2..MAX_STOPS stops; stop
       positions are resolved through resolveStops. */
    static Look look(Map<String, Object> lk) {
        Look look = new Look();
        look.height = BarJson.num(lk.get("h"), 20, 400, 0);
        Map<String, Object> labm = BarJson.obj(lk.get("lab"));
        float[] vp = box(lk.get("vp"));
        float[] lab = box(labm.get("box"));
        // E.g. a viewport of [0, 0, 99, 50] rejects the look, and parse then returns an off frame.
        if (look.height == 0 || vp == null || vp[2] < 100 || vp[3] < 10) {
            // no height or a too small viewport rejects the look
            return null;
        }
        look.vpX = vp[0];
        look.vpY = vp[1];
        look.vpW = vp[2];
        look.vpH = vp[3];
        look.bg = BarJson.color(lk.get("bg"), 0);
        // Only the exact string top sets atTop; a missing or other value leaves it false.
        look.atTop = "top".equals(lk.get("edge"));
        look.fade = BarJson.num(lk.get("fade"), 0, 400, 0);
        List<Object> top = BarJson.arr(lk.get("top"));
        // The top border needs a two-element [width, color] array; otherwise topWidth stays 0.
        if (top.size() == 2) {
            look.topWidth = BarJson.num(top.get(0), 0, 40, 0);
            look.topColor = BarJson.color(top.get(1), 0);
        }
        // The label is optional: without a valid box, labRuns stays empty and hasDot false.
        if (lab != null) {
            look.labX = lab[0];
            look.labY = lab[1];
            look.labW = lab[2];
            look.labH = lab[3];
            look.labBg = BarJson.color(labm.get("bg"), 0);
            look.labRuns = runs(labm.get("runs"));
            Map<String, Object> d = BarJson.obj(labm.get("dot"));
            float[] db = box(d.get("box"));
            if (db != null && db[2] > 0) {
                look.hasDot = true;
                look.dotX = db[0];
                look.dotY = db[1];
                // a non-square dot uses its smaller side
                look.dotSize = Math.min(db[2], db[3]);
                look.dotColor = BarJson.color(d.get("c"), 0xFFFF3B3B); // #FF3B3B
            }
        }
        Map<String, Object> grad = BarJson.obj(lk.get("grad"));
        List<Object> st = BarJson.arr(grad.get("stops"));
        // With fewer than two or more than MAX_STOPS stops, gradColors and gradStops stay null and
        // gradAngle stays 0.
        if (st.size() >= 2 && st.size() <= MAX_STOPS) {
            look.gradColors = new int[st.size()];
            look.gradStops = new float[st.size()];
            for (int k = 0; k < look.gradStops.length; k++) {
                List<Object> pair = BarJson.arr(st.get(k));
                // a missing color reads as 0
                look.gradColors[k] = pair.isEmpty() ? 0 : BarJson.color(pair.get(0), 0);
                // a missing or invalid position is left for resolveStops (NaN)
                look.gradStops[k] = pair.size() >= 2
                        ? BarJson.num(pair.get(1), -10, 10, Float.NaN) : Float.NaN;
            }
            // Positions may arrive anywhere in -10..10; after this they are non-decreasing within
            // 0..1.
            look.gradStops = resolveStops(look.gradStops);
            // A missing or out-of-range angle reads as 180.
            look.gradAngle = BarJson.num(grad.get("a"), -3600, 3600, 180);
        }
        // The key is the look map's text, so it changes with any field in it, including fields
        // this parser ignores.
        look.key = String.valueOf(lk);
        return look;
    }

    /* Resolves gradient stop positions: missing first and last positions
       default to 0 and 1, interior missing runs interpolate between their
       neighbors, and each position is clamped to [previous, 1]. */
    public static float[] resolveStops(float[] stops) {
        // Works on a copy, leaving the caller's array as it was.
        float[] s = stops.clone();
        if (s.length == 0) {
            return s;
        }
        if (Float.isNaN(s[0])) {
            s[0] = 0;
        }
        if (Float.isNaN(s[s.length - 1])) {
            s[s.length - 1] = s.length == 1 ? s[0] : 1;
        }
        // Example: [NaN, 0.3, NaN, NaN] becomes [0, 0.3, NaN, 1] above, and this loop fills the
        // gap to give [0, 0.3, 0.65, 1].
        for (int k = 1; k < s.length; k++) {
            if (Float.isNaN(s[k])) {
                int j = k;
                // Ends because the last position is no longer NaN.
                while (Float.isNaN(s[j])) {
                    j++;
                }
                for (int m = k; m < j; m++) {
                    // Steps linearly from the known stop before the gap to the one after it: 0.3 +
                    // (1 - 0.3) * 1 / 2 = 0.65.
                    s[m] = s[k - 1] + (s[j] - s[k - 1]) * (m - k + 1) / (j - k + 1);
                }
                // k lands on the known stop j, and the loop's k++ then moves past it.
                k = j;
            }
        }
        for (int k = 0; k < s.length; k++) {
            // Clamps to [previous, 1]: [0, 0.8, 0.5, 1] becomes [0, 0.8, 0.8, 1], and a first stop
            // of -2 becomes 0.
            float floor = k == 0 ? 0 : s[k - 1];
            s[k] = Math.max(floor, Math.min(1, s[k]));
        }
        return s;
    }

    /**
     * The CSS gradient line for an angle across a width x height box,
     * through the box center. Returns (sx, sy, ex, ey).
     */
    public static float[] gradientLine(float angle, float width, float height) {
        // Angle 0 points up and turns clockwise while y grows downward, so the end y subtracts;
        // len is half the gradient line's length.
        double rad = Math.toRadians(angle);
        double dx = Math.sin(rad), dy = Math.cos(rad);
        double len = (Math.abs(width * dx) + Math.abs(height * dy)) / 2;
        double cx = width / 2f, cy = height / 2f;
        // Example: angle 180 on a 200 x 100 box gives dx about 0, dy -1 and len 50, so the line
        // runs from (100, 0) to (100, 100).
        return new float[]{(float) (cx - len * dx), (float) (cy + len * dy),
                (float) (cx + len * dx), (float) (cy - len * dy)};
    }

    /** Position at which the rail plus its tail has fully passed. */
    public static float passEnd(float rail, float tail) {
        // E.g. a rail of 300 and a tail of 40 give -340.
        return -(rail + tail);
    }

    /** one item */
    public static final class Item {
        public final float x, y, w, h;
        public final float sepWidth; // 0 = none
        public final int sepColor;
        public final boolean fresh;
        /**
         * Each list is unmodifiable, holding at most MAX_CHIPS chips and MAX_RUNS runs.
         */
        public final List<Chip> chips;
        public final List<Run> runs;

        Item(float x, float y, float w, float h, float sepWidth, int sepColor, boolean fresh,
                List<Chip> chips, List<Run> runs) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.sepWidth = sepWidth;
            this.sepColor = sepColor;
            this.fresh = fresh;
            this.chips = chips;
            this.runs = runs;
        }
    }

    /** one run of text inside an item or the label */
    public static final class Run {
        public final String text;
        public final String family;
        public final float x, y, w, h;
        public final float size;
        /**
         * spacing lies in -20..60 with 0 by default; size lies in 4..400.
         */
        public final float spacing;
        /** 0xAARRGGBB */
        public final int color;
        /**
         * Lies in 1..1000, with 400 when missing or out of range; italic is set only by a literal
         * true.
         */
        public final int weight;
        public final boolean italic;

        Run(String text, String family, float x, float y, float w, float h, float size, float spacing,
                int color, int weight, boolean italic) {
            this.text = text;
            this.family = family;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.size = size;
            this.spacing = spacing;
            this.color = color;
            this.weight = weight;
            this.italic = italic;
        }
    }

    public static final class Chip {
        public final float x, y, w, h, radius;
        public final int color;

        Chip(float x, float y, float w, float h, float radius, int color) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.radius = radius;
            this.color = color;
        }
    }

    /**
     * Mutable holder filled only by look; unset fields keep Java defaults, so gradColors is null
     * without a valid gradient.
     */
    public static final class Look {
        public int bg;
        public float vpX, vpY, vpW, vpH;
        public boolean atTop;
        public float fade; // 0 = no fade
        /** 0 top width = no top border */
        public float topWidth;
        public int topColor;
        public float labX, labY, labW, labH;
        public int labBg;
        public List<Run> labRuns = Collections.emptyList();
        /** the label's dot */
        public boolean hasDot;
        public float dotX, dotY, dotSize;
        public int dotColor;
        public float height;
        /** linear gradient; stops are already resolved */
        public int[] gradColors;
        public float[] gradStops;
        public float gradAngle;
        /** change-detection key of the look */
        public String key = "";
    }
}
