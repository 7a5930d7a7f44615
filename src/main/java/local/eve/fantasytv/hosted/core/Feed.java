/*
 * Validates one answer from the live feed endpoint and turns it into poll timing and display text.
 * parse checks the JSON body field by field and yields an immutable Answer whose poll interval is
 * already clamped. Schedule.after converts that interval to milliseconds, and
 * Schedule.afterFailure grows a wait after failed connections. The two share one failure counter,
 * so any success resets the backoff. describe maps an Answer's status to one status line.
 */
package local.eve.fantasytv.hosted.core;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import local.eve.fantasytv.livepreview.core.Json;

/** Validates the live feed answers and turns them into a steady pacing. */
public final class Feed {

    /**
     * Bounds in seconds: parse clamps the server's poll interval into MIN_POLL..MAX_POLL, and
     * MAX_BACKOFF caps both the failure backoff and any Retry-After hint.
     */
    public static final int MIN_POLL = 5;
    public static final int MAX_POLL = 600;
    public static final int MAX_BACKOFF = 300;

    static final Set<String> STATUSES = new HashSet<String>(
            Arrays.asList("live", "stale", "waiting", "no_league", "reconnect"));

    private Feed() {
    }

    /** One validated answer from the live endpoint. */
    public static final class Answer {
        public final String status;
        public final String encoded;
        public final int pollAfter;
        public final long readSecondsAgo;

        Answer(String status, String encoded, int pollAfter, long readSecondsAgo) {
            this.status = status;
            this.encoded = encoded;
            this.pollAfter = pollAfter;
            this.readSecondsAgo = readSecondsAgo;
        }

        /** True when the answer carries an encoded message. */
        public boolean hasMessage() {
            return encoded != null;
        }
    }

    /** Parses and validates a live answer, throws on anything unexpected. */
    public static Answer parse(String body) {
        Map<String, Object> root = Json.object(Json.parse(body));
        Json.keys(root, "status", "message", "encoded", "read_seconds_ago", "poll_after");

        String status = Json.text(root.get("status"));
        if (!STATUSES.contains(status)) {
            throw new IllegalArgumentException("Unexpected status");
        }
        long pollAfter = Json.number(root.get("poll_after"));
        // Values from 1 to 86400 pass this check but are clamped further on return, so 2 becomes 5
        // and 1200 becomes 600.
        if (pollAfter < 1L || pollAfter > 86400L) {
            throw new IllegalArgumentException("Unexpected poll interval");
        }
        // -1 marks an absent age; describe shows the age only when it is 0 or more.
        long age = -1L;
        if (root.get("read_seconds_ago") != null) {
            age = Json.number(root.get("read_seconds_ago"));
            if (age < 0L || age > 31536000L) {
                throw new IllegalArgumentException("Unexpected age");
            }
        }

        boolean messageStatus = status.equals("live") || status.equals("stale");
        String encoded = null;
        if (root.get("encoded") != null) {
            encoded = Json.text(root.get("encoded"));
            if (encoded.isEmpty() || encoded.length() > 24000
                    || !encoded.matches("[A-Za-z0-9_-]+")) {
                throw new IllegalArgumentException("Unexpected message encoding");
            }
        }
        // Live and stale answers must carry both an encoded value and a message field, and every
        // other status must carry neither; the message value itself is not kept.
        if (messageStatus != (encoded != null) || messageStatus != (root.get("message") != null)) {
            throw new IllegalArgumentException("Status and message disagree");
        }

        return new Answer(status, encoded,
                (int) Math.max(MIN_POLL, Math.min(MAX_POLL, pollAfter)), age);
    }

    /** Pacing for the next poll; backs off on failures. */
    public static final class Schedule {
        private int failures;

        /** Call on every successful answer; resets the backoff and follows the server. */
        public long after(Answer answer) {
            // Resetting here makes the next failure start the backoff again at 20 seconds.
            failures = 0;
            return answer.pollAfter * 1000L;
        }

        /** Call when the connection failed; doubles the wait up to the maximum. */
        public long afterFailure(long retryAfterSeconds) {
            failures = Math.min(failures + 1, 10);
            // The shift is capped at 4, so consecutive failures give 20, 40, 80, 160 and then 320
            // clamped to 300 seconds; capping failures at 10 keeps the count bounded.
            long backoff = Math.min(MAX_BACKOFF, (20L << Math.min(failures - 1, 4)));
            // The larger of the backoff and the hint wins, with the hint clamped to 0..300: at two
            // failures and a hint of 120 the wait is max(40, 120) = 120 s, returned as 120000 ms.
            return Math.max(backoff, Math.min(MAX_BACKOFF, Math.max(0L, retryAfterSeconds))) * 1000L;
        }

        /** Number of consecutive failures so far. */
        public int failures() {
            return failures;
        }
    }

    /** Human readable one line for the status display. */
    public static String describe(Feed.Answer answer, String leagueName) {
        // no_league has no branch of its own and reaches the final line.
        if (answer.status.equals("live")) {
            String age = answer.readSecondsAgo >= 0L
                    ? " \u00b7 read " + answer.readSecondsAgo + " s ago" : "";
            return "LIVE \u00b7 " + leagueName + age;
        }
        if (answer.status.equals("stale")) {
            return "LAST KNOWN \u00b7 " + leagueName
                    + " \u00b7 the site cannot reach the league right now";
        }
        if (answer.status.equals("waiting")) {
            return "CONNECTED \u00b7 waiting for the first update (your spoiler delay applies)";
        }
        if (answer.status.equals("reconnect")) {
            return "YOUR LEAGUE NEEDS RECONNECTING \u00b7 sign in on the website and connect it again";
        }
        return "NO LEAGUE YET \u00b7 on the website, connect a league or the practice team";
    }
}
