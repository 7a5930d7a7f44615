package local.eve.fantasytv.livepreview.core;

/**
 * Pure helpers that build the scripts for the page's `window.FFO.bar`
 * seam. Each script catches its own errors and falls back to a neutral
 * result.
 */
public final class BarBridge {
    private BarBridge() {
    }

    /**
     * Script that switches the page bar's native mode and returns whether
     * the page accepted it (false when the seam is missing or throws).
     */
    public static String nativeJs(boolean on) {
        // The version check makes a page with any other bar version report false without calling
        // native(). The !! turns whatever native() returns into a boolean.
        return "(function(){try{return !!(window.FFO&&FFO.bar&&FFO.bar.version===1"
                + "&&FFO.bar.native(" + (on ? "true" : "false") + "));}catch(e){return false;}})()";
    }

    /**
     * Script that asks the page bar for its pending data in the given mode.
     * The script returns the page's result or null. Only the known modes and
     * counts 0..64 are accepted.
     */
    public static String takeJs(String mode, int count) {
        // mode and count are pasted into the script text. Only the three fixed modes and a bounded
        // int get through, so no caller value can change the script's shape.
        if (!"pass".equals(mode) && !"join".equals(mode) && !"peek".equals(mode)) {
            throw new IllegalArgumentException("mode");
        }
        if (count < 0 || count > 64) {
            throw new IllegalArgumentException("count");
        }
        return "(function(){try{return (window.FFO&&FFO.bar&&FFO.bar.version===1)"
                + "?FFO.bar.take('" + mode + "'," + count + "):null;}catch(e){return null;}})()";
    }

    /**
     * True when forced, or when the thread name belongs to one of the
     * render, compositor or GPU threads.
     */
    public static boolean drawThread(String threadName, boolean forced) {
        // When forced, the name is not looked at, so null is also accepted.
        if (forced) {
            return true;
        }
        if (threadName == null) {
            return false;
        }
        // RenderThread must match exactly; every other name matches by prefix only.
        return threadName.equals("RenderThread")
                || threadName.startsWith("VizWebView")
                || threadName.startsWith("VizCompositor")
                || threadName.startsWith("Chrome_InProcGp")
                || threadName.startsWith("CrGpuMain")
                || threadName.startsWith("Chrome_IOThr")
                || threadName.startsWith("mali-");
    }
}
