import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class JsonObjectTest {

    @Test
    public void writesEscapedStringsNumbersAndNestedValues() throws Exception {
        assertEquals("{\"s\":\"q\\\"b\\\\s<\\/a\\n\\u0001/\"}", new JsonObject().put("s", "q\"b\\s</a\n\u0001/").toString());
        String json = new JsonObject().putInt("n", -5).put("t", Boolean.TRUE).put("a", new JsonArray())
                .put("o", new JsonObject().put("e", "")).put("c", (JsonConvertible) () -> "[1,2]")
                .put("gone", "x").put("gone", null).toString();
        String[] parts = {"\"n\":-5", "\"t\":true", "\"a\":[]", "\"o\":{\"e\":\"\"}", "\"c\":[1,2]"};
        String rest = json;
        for (String part : parts) {
            rest = rest.replace(part, "");
        }
        assertEquals(json, "{,,,,}", rest);
    }

    @Test
    public void badKeysAndValuesFail() throws Exception {
        try {
            new JsonObject().put(null, "x");
            fail();
        } catch (JsonException expected) {
            assertEquals("Null key.", expected.getMessage());
        }
        assertNull(new JsonObject().put("c", (JsonConvertible) () -> { throw new IllegalStateException(); }).toString());
        assertNull(new JsonObject().put("c", (JsonConvertible) () -> null).toString());
    }
}
