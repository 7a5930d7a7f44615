package local.eve.fantasytv.livepreview.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class JsonTest {

    @Test public void readsOnlyWhatIsExpected() {
        Map<String, Object> root = Json.object(Json.parse("{\"code\": \"AB\\u0043\", \"expires\": 600}"));
        Json.keys(root, "code", "expires", "claimed");
        assertEquals("ABC", Json.text(root.get("code")));
        assertEquals(600L, Json.number(root.get("expires")));
        for (Runnable bad : Arrays.<Runnable>asList(
                () -> Json.object(Json.parse("[]")),
                () -> Json.keys(root, "code"),
                () -> Json.text(root.get("expires")),
                () -> Json.text(null),
                () -> Json.number(1.5),
                () -> Json.number("600"),
                () -> Json.number(Double.POSITIVE_INFINITY),
                () -> Json.number(1e19),
                () -> Json.parse("{} x"),
                () -> Json.parse("{\"a\": 1,}"))) {
            assertThrows(IllegalArgumentException.class, bad::run);
        }
    }

    @Test public void encodesWhatParseReadsBack() {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("text", "quote \" slash \\ line\n\u0001 \u00e9");
        record.put("expires", 1_700_000_000_123L);
        record.put("claimed", true);
        Map<String, Object> back = Json.object(Json.parse(Json.encode(record)));
        assertEquals(record.get("text"), Json.text(back.get("text")));
        assertEquals(1_700_000_000_123L, Json.number(back.get("expires")));
        assertEquals(true, back.get("claimed"));
        assertThrows(IllegalArgumentException.class,
                () -> Json.encode(Collections.singletonMap("ratio", 0.5)));
    }
}
