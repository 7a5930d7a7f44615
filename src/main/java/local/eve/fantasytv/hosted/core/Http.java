/*
 * Sends one GET or JSON POST to a device API path on the configured site and returns the status
 * code, the response text and a Retry-After hint. request rejects any path outside /api/device/
 * before building the URL from Site.BASE, and exchange does the rest on the connection it is
 * handed: it sets timeouts, turns off redirects and caching, adds a bearer header when one is
 * given, writes the body, then reads success or error text under a 128 KiB cap. Error statuses are
 * returned, not thrown; only transport, size and decoding problems raise IOException.
 */
package local.eve.fantasytv.hosted.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/** Thin HTTPS transport for the device API, JRE only. */
public final class Http {

    public static final int CONNECT_MS = 10_000;
    public static final int READ_MS = 15_000;
    public static final int MAX_BODY = 128 * 1024;

    private Http() {
    }

    /** One answer: the HTTP status, the bounded body text and any Retry-After hint. */
    public static final class Response {
        public final int status;
        public final String body;
        public final long retryAfter;

        Response(int status, String body, long retryAfter) {
            this.status = status;
            this.body = body;
            this.retryAfter = retryAfter;
        }
    }

    /** GET, or JSON POST when a body string is given, to a fixed site path over HTTPS. */
    public static Response request(String path, String bearer, String jsonBody)
            throws IOException {
        if (!path.startsWith("/api/device/")) {
            throw new IOException("Unexpected path");
        }
        URL url = new URL(Site.BASE + path);
        return exchange((HttpURLConnection) url.openConnection(), bearer, jsonBody);
    }

    // Performs one request on the given connection and always disconnects it.
    static Response exchange(HttpURLConnection connection, String bearer, String jsonBody)
            throws IOException {
        try {
            // A 3xx answer is returned as its status rather than followed, so the request stays on
            // the URL that was asked for.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(CONNECT_MS);
            connection.setReadTimeout(READ_MS);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            if (bearer != null && !bearer.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + bearer);
            }
            if (jsonBody != null) {
                byte[] data = jsonBody.getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // The length is the UTF-8 byte count, which exceeds the character count for
                // non-ASCII text.
                connection.setFixedLengthStreamingMode(data.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            } else {
                connection.setRequestMethod("GET");
            }
            int status = connection.getResponseCode();
            String hint = connection.getHeaderField("Retry-After");
            // Only a plain 1 to 5 digit seconds value is used; an HTTP date or anything else
            // yields 0, and Feed.Schedule later caps the hint at 300 seconds.
            long retryAfter = hint != null && hint.matches("[0-9]{1,5}")
                    ? Long.parseLong(hint) : 0L;

            // success and error bodies are read completely within the size cap
            InputStream stream = status >= 400 ? connection.getErrorStream()
                    : connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // The error stream can be null when the server sent no body, which leaves an empty
            // string.
            if (stream != null) {
                try {
                    byte[] chunk = new byte[8192];
                    int n;
                    while ((n = stream.read(chunk)) != -1) {
                        // Checked before writing, so a body of exactly 131072 bytes passes and one
                        // more byte fails.
                        if (buffer.size() + n > MAX_BODY) {
                            throw new IOException("Answer too large");
                        }
                        buffer.write(chunk, 0, n);
                    }
                } finally {
                    stream.close();
                }
            }
            String body;
            try {
                // REPORT makes invalid UTF-8 throw instead of being replaced with substitute
                // characters.
                body = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(buffer.toByteArray())).toString();
            } catch (CharacterCodingException bad) {
                throw new IOException("Answer is not text");
            }
            return new Response(status, body, retryAfter);
        } finally {
            // Runs on success and on every exception above, releasing the connection.
            connection.disconnect();
        }
    }
}
