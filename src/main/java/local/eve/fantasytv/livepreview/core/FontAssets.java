package local.eve.fantasytv.livepreview.core;

/**
 * Maps font requests to bundled assets: the css2 stylesheet and woff2
 * files with validated names. Anything else maps to null.
 */
public final class FontAssets {
    static final String HOST = "https://fonts.googleapis.com/";

    private FontAssets() {
    }

    public static String assetFor(String url) {
        // The prefix includes the trailing slash, so a host that only begins with
        // fonts.googleapis.com does not pass.
        if (url == null || !url.startsWith(HOST)) {
            return null;
        }
        String rest = url.substring(HOST.length());
        // Any css2 query maps to the same bundled stylesheet, whatever families it names.
        if (rest.startsWith("css2?")) {
            return "fonts/fonts.css";
        }
        // Same name shape as in BarFonts, so the path stays inside fonts/.
        if (rest.matches("[A-Za-z0-9][A-Za-z0-9-]{0,60}\\.woff2")) {
            return "fonts/" + rest;
        }
        return null;
    }

    public static String mimeFor(String asset) {
        // assetFor() only yields .css or .woff2 assets.
        return asset.endsWith(".css") ? "text/css" : "font/woff2";
    }
}
