/*
 * Checks that XmlParser rejects an events document with a mismatched closing tag and one cut off
 * before its end. Each must throw a WrappedException whose message contains "(position:".
 */
import java.io.StringReader;

import org.junit.Test;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class XmlParserTest {

    private static EventNode parse(String xml) throws Exception {
        XmlReader reader = new XmlReader();
        reader.read(new StringReader(xml));
        return new XmlParser().parse(reader, true);
    }

    /**
     * The 5000 ms timeout fails the test if parsing keeps running on the truncated input instead
     * of throwing.
     */
    @Test(timeout = 5000)
    public void malformedDocumentsThrowWithTheirPosition() throws Exception {
        for (String xml : new String[] {"<events><event id=\"1\"></events>", "<events>\n<event id=\"1\">"}) {
            try {
                parse(xml);
                fail(xml);
            } catch (WrappedException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("(position:"));
            }
        }
    }
}
