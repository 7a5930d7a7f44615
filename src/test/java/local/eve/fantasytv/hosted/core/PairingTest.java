package local.eve.fantasytv.hosted.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class PairingTest {

    static final String SECRET = "0123456789abcdefghijklmnopqrstuvwxyzABCD-_G";
    static final String ANSWER = "{\"user_code\": \"ABCDEFGH\", \"device_secret\": \"" + SECRET
            + "\", \"expires_in\": 600}";
    static final long NOW = 1_700_000_000_000L;

    /** A store in memory whose writes can be made to fail. */
    static final class Memory implements Pairing.Store {
        String saved;
        boolean broken;

        @Override public String load() {
            return saved;
        }

        @Override public void save(String json) throws IOException {
            if (broken) throw new IOException("disk full");
            saved = json;
        }

        @Override public void clear() throws IOException {
            if (broken) throw new IOException("disk full");
            saved = null;
        }
    }

    @Test public void pairsIsClaimedAndSurvivesARestart() throws IOException {
        Memory store = new Memory();
        Pairing pairing = new Pairing(store);
        assertEquals(Pairing.State.UNPAIRED, pairing.state(NOW));
        assertEquals("", pairing.secret(NOW));
        pairing.paired(ANSWER, NOW);
        assertEquals(Pairing.State.WAITING_FOR_CODE, pairing.state(NOW));
        assertEquals("ABCD EFGH", pairing.code(NOW));
        assertEquals(540L, pairing.codeSecondsLeft(NOW + 59_999L));
        assertFalse(pairing.status("{\"status\": \"pending\"}"));
        assertTrue(pairing.status("{\"status\": \"active\"}"));
        Pairing restarted = new Pairing(store);
        assertEquals(Pairing.State.PAIRED, restarted.state(NOW + 86_400_000L));
        assertEquals(SECRET, restarted.secret(NOW));
        assertEquals("", restarted.code(NOW));
        restarted.forget();
        assertNull(store.saved);
        assertEquals(Pairing.State.UNPAIRED, new Pairing(store).state(NOW));
    }

    @Test public void anUnclaimedCodeRunsOutAndCanBeReplaced() throws IOException {
        Pairing pairing = new Pairing(new Memory());
        pairing.paired(ANSWER, NOW);
        assertThrows(IllegalArgumentException.class, () -> pairing.paired(ANSWER, NOW));
        long expired = NOW + Pairing.CODE_LIFETIME_MS;
        assertEquals(Pairing.State.UNPAIRED, pairing.state(expired));
        assertEquals("", pairing.secret(expired));
        assertEquals(0L, pairing.codeSecondsLeft(expired));
        pairing.paired(ANSWER, expired);
        assertEquals(Pairing.State.WAITING_FOR_CODE, pairing.state(expired));
    }

    @Test public void rejectsUnexpectedAnswersWithoutSaving() throws IOException {
        Memory store = new Memory();
        Pairing pairing = new Pairing(store);
        for (String bad : new String[] {ANSWER.replace("ABCDEFGH", "ABCDEFG1"),
                ANSWER.replace(SECRET, SECRET.substring(1)), ANSWER.replace("600", "900"),
                ANSWER.replace("}", ", \"extra\": 1}"), "[]"}) {
            assertThrows(IllegalArgumentException.class, () -> pairing.paired(bad, NOW));
        }
        assertNull(store.saved);
        assertThrows(IllegalArgumentException.class, () -> pairing.status("{\"status\": \"active\"}"));
        pairing.paired(ANSWER, NOW);
        assertThrows(IllegalArgumentException.class, () -> pairing.status("{\"status\": \"revoked\"}"));
        assertEquals(Pairing.State.WAITING_FOR_CODE, pairing.state(NOW));
    }

    @Test public void failedWritesAndUnreadableRecordsLockUntilCleared() throws IOException {
        Memory store = new Memory();
        Pairing pairing = new Pairing(store);
        store.broken = true;
        assertThrows(IOException.class, () -> pairing.paired(ANSWER, NOW));
        assertEquals(Pairing.State.UNAVAILABLE, pairing.state(NOW));
        assertEquals("", pairing.secret(NOW));
        assertThrows(IOException.class, pairing::forget);
        assertEquals(Pairing.State.UNAVAILABLE, pairing.state(NOW));
        store.broken = false;
        pairing.forget();
        assertEquals(Pairing.State.UNPAIRED, pairing.state(NOW));

        pairing.paired(ANSWER, NOW);
        store.broken = true;
        assertThrows(IOException.class, () -> pairing.status("{\"status\": \"active\"}"));
        assertEquals(Pairing.State.UNAVAILABLE, pairing.state(NOW));

        store.broken = false;
        for (String saved : new String[] {"{", "{\"secret\": \"" + SECRET
                + "\", \"code\": \"ABCDEFGH\", \"expires\": 0, \"claimed\": true}"}) {
            store.saved = saved;
            assertThrows(IOException.class, () -> new Pairing(store));
        }
    }
}
