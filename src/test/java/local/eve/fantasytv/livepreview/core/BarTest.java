package local.eve.fantasytv.livepreview.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BarTest {

    static final String LOOK = "\"look\": {\"h\": 40, \"vp\": [0, 0, 960, 540], \"edge\": \"top\", "
            + "\"grad\": {\"stops\": [[4278190080], [4294967295, 0.5], [255]]}}";
    static final String ITEM = "{\"box\": [0, 0, 100, 40], \"sep\": [2, 255], \"runs\": "
            + "[{\"box\": [0, 0, 50, 20], \"t\": \"14-7\", \"sz\": 16}, {\"box\": [0, 0, 1, 1], \"t\": \"\", \"sz\": 16}]}";

    static String frame(String extra) {
        return "{\"on\": true, \"gen\": 3, \"speed\": 60, \"tail\": 10, " + LOOK + ", \"items\": [" + ITEM + "]"
                + extra + "}";
    }

    @Test public void parsesAValidFrame() {
        BarSpec spec = BarSpec.parse(frame(", \"idle\": \"hide\""));
        assertTrue(spec.on);
        assertEquals(3, spec.gen);
        assertTrue(spec.hideWhenIdle);
        assertTrue(spec.look.atTop);
        assertArrayEquals(new float[] {0f, 0.5f, 1f}, spec.look.gradStops, 0f);
        assertEquals(-16777216, spec.look.gradColors[0]);
        assertEquals(180f, spec.look.gradAngle, 0f);
        BarSpec.Item item = spec.items.get(0);
        assertEquals(2f, item.sepWidth, 0f);
        assertEquals(1, item.runs.size());
        assertEquals("sans-serif", item.runs.get(0).family);
        assertEquals(0xFFFFFFFF, item.runs.get(0).color);
    }

    @Test public void turnsInvalidFramesOff() {
        assertSame(BarSpec.OFF, BarSpec.parse("{"));
        BarSpec off = BarSpec.parse(frame("").replace("\"on\": true", "\"on\": 1"));
        assertFalse(off.on);
        assertEquals(3, off.gen);
        assertFalse(BarSpec.parse(frame("").replace("[0, 0, 100, 40]", "[0, 0, 0, 40]")).on);
        assertFalse(BarSpec.parse(frame("").replace("\"speed\": 60", "\"speed\": 5")).on);
        assertFalse(BarSpec.parse(frame("").replace("960, 540", "99, 540")).on);
        BarSpec held = BarSpec.parse(frame(", \"hold\": true"));
        assertTrue(held.on);
        assertTrue(held.items.isEmpty());
    }

    @Test public void resolvesStopsAndGradientLines() {
        float nan = Float.NaN;
        assertArrayEquals(new float[] {0f, 0.3f, 0.6f, 0.9f},
                BarSpec.resolveStops(new float[] {0f, nan, nan, 0.9f}), 1e-6f);
        assertArrayEquals(new float[] {0.5f, 0.5f, 1f}, BarSpec.resolveStops(new float[] {0.5f, 0.2f, 1.4f}), 0f);
        assertArrayEquals(new float[] {0.25f}, BarSpec.resolveStops(new float[] {0.25f}), 0f);
        assertArrayEquals(new float[] {100f, 0f, 100f, 100f}, BarSpec.gradientLine(180, 200, 100), 1e-4f);
        assertEquals(-340f, BarSpec.passEnd(300, 40), 0f);
        assertEquals(-1, BarJson.color(4294967295d, 0));
        assertEquals(7, BarJson.color(-1d, 7));
    }

    @Test public void resolvesFontsAgainstTheStylesheet() {
        BarFonts fonts = new BarFonts("@font-face { font-family: 'Inter'; font-weight: 400; src: url(inter-v.woff2); }"
                + "@font-face { font-family: 'Inter'; font-weight: 700; src: url(inter-v.woff2); }"
                + "@font-face { font-family: 'Mono'; font-weight: 500; src: url(mono.woff2); }"
                + "@font-face { font-family: 'Bad'; font-weight: 400; src: url(../x.woff2); }");
        assertEquals(3, fonts.size());
        BarFonts.Face inter = fonts.face("\"Unknown\", 'Inter', serif", 600);
        assertEquals("fonts/ttf/inter-v.ttf", inter.asset);
        assertEquals(700, inter.weight);
        assertTrue(inter.variable);
        assertEquals("serif", inter.generic);
        assertEquals(700, fonts.face("Inter", 550).weight);
        assertFalse(fonts.face("Mono", 400).variable);
        BarFonts.Face generic = fonts.face("monospace, Inter", 5000);
        assertNull(generic.asset);
        assertEquals(1000, generic.weight);
        assertEquals("sans-serif", fonts.face("Bad", 400).generic);
    }

    @Test public void mapsAssetsAndBuildsOnlySafeScripts() {
        assertEquals("fonts/fonts.css", FontAssets.assetFor("https://fonts.googleapis.com/css2?family=Inter"));
        assertEquals("fonts/inter-v.woff2", FontAssets.assetFor("https://fonts.googleapis.com/inter-v.woff2"));
        assertNull(FontAssets.assetFor("https://fonts.googleapis.com/../x.woff2"));
        assertNull(FontAssets.assetFor("https://fonts.googleapis.com.evil/css2?x"));
        assertEquals("font/woff2", FontAssets.mimeFor("fonts/inter-v.woff2"));
        assertTrue(BarBridge.takeJs("peek", 64).contains("FFO.bar.take('peek',64)"));
        assertThrows(IllegalArgumentException.class, () -> BarBridge.takeJs("drop", 1));
        assertThrows(IllegalArgumentException.class, () -> BarBridge.takeJs("pass", 65));
        assertTrue(BarBridge.nativeJs(false).contains("FFO.bar.native(false)"));
        assertTrue(BarBridge.drawThread("VizCompositorThread", false));
        assertFalse(BarBridge.drawThread("RenderThread2", false));
        assertTrue(BarBridge.drawThread(null, true));
    }
}
