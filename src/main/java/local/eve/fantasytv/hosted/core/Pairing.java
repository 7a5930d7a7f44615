package local.eve.fantasytv.hosted.core;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import local.eve.fantasytv.livepreview.core.Json;

/** The permanent device pairing state machine (pure logic, persistence via Store). */
public final class Pairing {

    /**
     * 10 minutes, which matches the expires_in of 600 seconds that paired requires.
     */
    public static final long CODE_LIFETIME_MS = 10 * 60 * 1000L;

    public enum State { UNPAIRED, WAITING_FOR_CODE, PAIRED, UNAVAILABLE }

    /** Durable storage for the pairing record. */
    public interface Store {
        String load() throws IOException;

        void save(String json) throws IOException;

        void clear() throws IOException;
    }

    private final Store store;
    private String secret = "";
    private String code = "";
    private long codeExpires;
    private boolean claimed;
    /**
     * While set, state is UNAVAILABLE until forget succeeds in clearing the store.
     */
    private boolean locked;

    public Pairing(Store store) throws IOException {
        this.store = store;
        // a corrupt saved pairing locks the device until it is unpaired
        try {
            String saved = store.load();
            // No saved record simply means UNPAIRED.
            if (saved == null) {
                return;
            }
            Map<String, Object> root = Json.object(Json.parse(saved));
            Json.keys(root, "secret", "code", "expires", "claimed");
            secret = Json.text(root.get("secret"));
            code = Json.text(root.get("code"));
            codeExpires = Json.number(root.get("expires"));
            // Every field must be present and well formed. A failure here, in parsing, or in
            // store.load itself locks the device.
            if (!(root.get("claimed") instanceof Boolean) || !validSecret(secret)
                    || !validCode(code) || codeExpires <= 0L) {
                throw new IllegalArgumentException();
            }
            claimed = (Boolean) root.get("claimed");
        } catch (Exception broken) {
            secret = "";
            code = "";
            claimed = false;
            locked = true;
            throw new IOException(
                    "Saved pairing could not be read. Unpair this TV to start again.");
        }
    }

    static boolean validSecret(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{43}");
    }

    static boolean validCode(String value) {
        // 8 characters from an alphabet without I, O, 0 and 1.
        return value != null && value.matches("[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{8}");
    }

    /**
     * Order matters here: a lock overrides everything, and a claimed pairing never expires. An
     * unclaimed code past its expiry counts as UNPAIRED even though the secret is still stored.
     */
    public State state(long nowMillis) {
        if (locked) {
            return State.UNAVAILABLE;
        }
        if (secret.isEmpty()) {
            return State.UNPAIRED;
        }
        if (claimed) {
            return State.PAIRED;
        }
        return nowMillis < codeExpires ? State.WAITING_FOR_CODE : State.UNPAIRED;
    }

    /** The device credential, exposed only while paired or waiting for the code. */
    public String secret(long nowMillis) {
        State current = state(nowMillis);
        return current == State.PAIRED || current == State.WAITING_FOR_CODE ? secret : "";
    }

    /** The pairing code in display format, empty when not waiting. */
    public String code(long nowMillis) {
        if (state(nowMillis) != State.WAITING_FOR_CODE) {
            return "";
        }
        // validCode guarantees 8 characters, so "ABCDEFGH" displays as "ABCD EFGH".
        return code.substring(0, 4) + " " + code.substring(4);
    }

    /** Seconds until the code expires, 0 when not waiting. */
    public long codeSecondsLeft(long nowMillis) {
        if (state(nowMillis) != State.WAITING_FOR_CODE) {
            return 0L;
        }
        // Integer division rounds down. For example, 59999 ms left shows as 59 s.
        return Math.max(0L, (codeExpires - nowMillis) / 1000L);
    }

    /** Request body for the pairings endpoint. */
    public static String request(String deviceName) {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("device_name", deviceName);
        return Json.encode(body);
    }

    /** Starts a new pairing from a pairings answer. Refuses to overwrite a live pairing and
     *  never reports success unless the credential is durably saved. */
    public void paired(String body, long nowMillis) throws IOException {
        // A new pairing needs UNPAIRED, which includes an expired unclaimed code, so re-pairing
        // then replaces the old record.
        if (locked || state(nowMillis) != State.UNPAIRED) {
            throw new IllegalArgumentException("Already paired");
        }
        Map<String, Object> root = Json.object(Json.parse(body));
        Json.keys(root, "user_code", "device_secret", "expires_in");
        String newSecret = Json.text(root.get("device_secret"));
        String newCode = Json.text(root.get("user_code"));
        if (!validSecret(newSecret) || !validCode(newCode)
                || Json.number(root.get("expires_in")) != 600L) {
            throw new IllegalArgumentException("Unexpected pairing answer");
        }
        secret = newSecret;
        code = newCode;
        // Expiry is measured from the caller's clock. The server's expires_in is only checked.
        codeExpires = nowMillis + CODE_LIFETIME_MS;
        claimed = false;
        // Fields are set first so that persist writes the new values.
        try {
            persist();
        } catch (IOException failure) {
            // a credential that cannot be saved must not work in memory either
            secret = "";
            code = "";
            locked = true;
            throw failure;
        }
    }

    /** Applies a status answer. Returns true once the pairing is claimed and usable. */
    public boolean status(String body) throws IOException {
        Map<String, Object> root = Json.object(Json.parse(body));
        Json.keys(root, "status");
        String current = Json.text(root.get("status"));
        if (!current.equals("active") && !current.equals("pending")) {
            throw new IllegalArgumentException("Unexpected status");
        }
        // The answer is validated before the credential check, so a malformed answer reports as
        // such.
        if (locked || secret.isEmpty()) {
            throw new IllegalArgumentException("No credential");
        }
        // Only the first move to active is saved. A pending answer leaves claimed untouched.
        if (current.equals("active") && !claimed) {
            claimed = true;
            try {
                persist();
            } catch (IOException failure) {
                // a claim that cannot be saved locks the pairing
                claimed = false;
                locked = true;
                throw failure;
            }
        }
        return claimed;
    }

    /** Deletes the local pairing. */
    public void forget() throws IOException {
        // Memory is cleared before the store, so a failed clear still drops the credential and
        // locks instead.
        secret = "";
        code = "";
        claimed = false;
        codeExpires = 0L;
        try {
            store.clear();
            locked = false;
        } catch (IOException failure) {
            locked = true;
            throw failure;
        }
    }

    private void persist() throws IOException {
        Map<String, Object> record = new LinkedHashMap<String, Object>();
        record.put("secret", secret);
        record.put("code", code);
        // Saved as a number, and on load a value of 0 or less is rejected.
        record.put("expires", codeExpires);
        record.put("claimed", claimed);
        store.save(Json.encode(record));
    }
}
