import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull events as XmlParser reads them (2 start tag, 3 end tag, 4 text, 1 end of document), read
 * by kXML2 underneath.
 */
public final class XmlReader {
    public int eventType;
    public String elementName;
    public int attributeCount;
    private final KXmlParser parser = new KXmlParser();

    public final void read(Reader reader) throws XmlPullParserException {
        parser.setInput(reader);
    }

    /**
     * Moves to the next event and caches its name and attribute count. Any parser failure, and an
     * end of document while an element is still open, comes out as WrappedException.
     */
    public final int next() throws WrappedException {
        try {
            eventType = parser.next();
        } catch (Exception e) {
            throw new WrappedException(null, this, e);
        }
        // kXML2 reports the end of an unclosed document as a plain end of document.
        if (eventType == XmlPullParser.END_DOCUMENT && parser.getDepth() > 0) {
            throw new WrappedException("document ends inside an element", this, null);
        }
        // Under the XmlPullParser contract the name is null for text and end of document, and the
        // count is -1 for anything but a start tag.
        elementName = parser.getName();
        attributeCount = parser.getAttributeCount();
        return eventType;
    }

    public final String getAttributeName(int i) {
        return parser.getAttributeName(i);
    }

    public final String getAttributeValue(int i) {
        return parser.getAttributeValue(i);
    }

    public final String getText() {
        return parser.getText();
    }

    public final boolean isWhitespace() throws XmlPullParserException {
        return parser.isWhitespace();
    }

    /**
     * Gives "line:column", for example "12:7".
     */
    public final String getPosition() {
        return parser.getLineNumber() + ":" + parser.getColumnNumber();
    }
}
