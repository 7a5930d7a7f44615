package local.eve.fantasytv.hosted.core;

/** The site host and its device API paths. */
public final class Site {

    /** Fixed HTTPS origin, unless the system property fantasytv.site points at a stand-in. */
    public static final String HOST = "device-site.example";
    public static final String BASE = System.getProperty("fantasytv.site", "https://" + HOST);
    public static final String PAIR = "/api/device/pairings/";
    public static final String STATUS = "/api/device/status/";
    public static final String LIVE = "/api/device/live/";

    private Site() {
    }

    /** Device label built from the model name, limited to safe characters. */
    public static String deviceName(String model) {
        StringBuilder safe = new StringBuilder();
        String source = model == null ? "" : model;
        // Keeps at most 40 allowed characters and drops the rest instead of replacing them.
        for (int i = 0; i < source.length() && safe.length() < 40; i++) {
            char c = source.charAt(i);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9') || c == ' ' || c == '-' || c == '.') {
                safe.append(c);
            }
        }
        String trimmed = safe.toString().trim();
        // For example, " TV-55 " gives "Fantasy TV (TV-55)", while a null or fully filtered model
        // gives "Fantasy TV".
        return trimmed.isEmpty() ? "Fantasy TV" : "Fantasy TV (" + trimmed + ")";
    }
}
