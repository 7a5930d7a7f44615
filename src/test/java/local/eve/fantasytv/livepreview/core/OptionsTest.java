package local.eve.fantasytv.livepreview.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class OptionsTest {

    @Test public void unknownSavedValuesFallBackAndStepsWrapRound() {
        Map<String, Object> saved = new HashMap<>();
        saved.put("edge", "Top");
        saved.put("size", "Huge");
        saved.put("colour", "Red");
        Options options = new Options(saved);
        assertEquals("{edge=Top, size=Medium}", options.asMap().toString());
        options.step("edge", +1);
        options.step("size", +1);
        options.step("size", +1);
        assertEquals("{edge=Bottom, size=Small}", options.asMap().toString());
        options.step("size", -1);
        assertEquals("Large", options.label("size"));
        assertEquals(options.asMap(), new Options(options.asMap()).asMap());
        assertEquals("Text size", Options.spec("size").label);
        assertThrows(IllegalArgumentException.class, () -> options.step("colour", +1));
    }
}
