/*
 * Checks Feed's parsing, status text and poll schedule against small answer texts. Values outside
 * the accepted range are clamped, answers whose fields disagree are rejected, and the schedule
 * backs off on failures and follows the site after an answer.
 */
package local.eve.fantasytv.hosted.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FeedTest {

    /**
     * A live answer with a poll_after below the range, an empty message object and a read age of 7
     * s. Each bad case below changes one part of it.
     */
    static final String LIVE = "{\"status\": \"live\", \"poll_after\": 2, \"message\": {}, "
            + "\"encoded\": \"eyJ9\", \"read_seconds_ago\": 7}";

    @Test public void readsAnswersAndClampsTheirPace() {
        Feed.Answer live = Feed.parse(LIVE);
        assertTrue(live.hasMessage());
        // poll_after 2 is raised to 5, and 3600 below is lowered to 600.
        assertEquals(5, live.pollAfter);
        assertEquals("LIVE \u00b7 Practice team \u00b7 read 7 s ago", Feed.describe(live, "Practice team"));
        Feed.Answer waiting = Feed.parse("{\"status\": \"waiting\", \"poll_after\": 3600}");
        assertFalse(waiting.hasMessage());
        assertEquals(600, waiting.pollAfter);
        // -1 is what an answer without read_seconds_ago gives.
        assertEquals(-1L, waiting.readSecondsAgo);
        assertTrue(Feed.describe(waiting, "").startsWith("CONNECTED"));
        assertTrue(Feed.describe(Feed.parse("{\"status\": \"stale\", \"poll_after\": 9, \"message\": {}, "
                + "\"encoded\": \"e30\"}"), "L").startsWith("LAST KNOWN \u00b7 L"));
    }

    @Test public void rejectsAnswersThatDisagree() {
        for (String bad : new String[] {
                LIVE.replace("\"live\"", "\"paused\""),
                LIVE.replace("\"poll_after\": 2", "\"poll_after\": 0"),
                LIVE.replace("\"poll_after\": 2", "\"poll_after\": 2.5"),
                LIVE.replace("7}", "-1}"),
                LIVE.replace("eyJ9", "eyJ9=="),
                LIVE.replace("\"encoded\": \"eyJ9\", ", ""),
                LIVE.replace("\"message\": {}, ", ""),
                LIVE.replace("\"live\"", "\"waiting\""),
                LIVE.replace("7}", "7, \"extra\": 1}")}) {
            // Each case must throw: an unknown status, poll_after 0 or 2.5, a negative read age,
            // padding on encoded, a missing encoded or message, a waiting answer with a message,
            // or an extra key.
            assertThrows(bad, IllegalArgumentException.class, () -> Feed.parse(bad));
        }
    }

    @Test public void backsOffOnFailuresAndFollowsTheSiteAfterAnAnswer() {
        Feed.Schedule schedule = new Feed.Schedule();
        // With a negative Retry-After, the wait starts at 20 s and doubles up to a cap of 300 s.
        long[] waits = {20_000L, 40_000L, 80_000L, 160_000L, 300_000L, 300_000L};
        for (long wait : waits) {
            assertEquals(wait, schedule.afterFailure(-5));
        }
        // A parsed answer resets the failure count, and the wait is its poll_after of 5 s.
        assertEquals(5_000L, schedule.after(Feed.parse(LIVE)));
        assertEquals(0, schedule.failures());
        // A positive Retry-After is used as it is, in seconds, and capped at 300 s.
        assertEquals(90_000L, schedule.afterFailure(90));
        assertEquals(300_000L, schedule.afterFailure(99_999));
    }
}
