/*
 * Builds an EventNode tree from an XmlReader by recursive descent: parse advances to the first
 * event, then each parseElement call consumes one element through its matching end tag, recursing
 * on nested start tags.
 */
import org.xmlpull.v1.XmlPullParser;

public final class XmlParser {
    public final EventNode parse(XmlReader xmlReader, boolean trimWhitespace) throws Exception {
        xmlReader.next();
        return parseElement(xmlReader, trimWhitespace);
    }

    private EventNode parseElement(XmlReader xmlReader, boolean trimWhitespace) throws Exception {
        EventNode element = new EventNode(1);
        // The reader must already sit on a start tag; otherwise parsing stops with an exception.
        if (xmlReader.eventType != XmlPullParser.START_TAG) {
            throw new Exception(new StringBuffer().append("Illegal XML state: ").append(xmlReader.elementName).append(", ").append(xmlReader.eventType)
                    .toString());
        }
        int i = 0;
        while (i < xmlReader.attributeCount) {
            element.setAttribute(xmlReader.getAttributeName(i), xmlReader.getAttributeValue(i));
            i++;
        }
        xmlReader.next();
        while (xmlReader.eventType != XmlPullParser.END_TAG) {
            if (xmlReader.eventType == XmlPullParser.START_TAG) {
                element.addChild(parseElement(xmlReader, trimWhitespace));
            } else if (xmlReader.eventType == XmlPullParser.TEXT && !(trimWhitespace && xmlReader.isWhitespace())) {
                EventNode child = new EventNode(0);
                child.name = xmlReader.getText();
                element.addChild(child);
            }
            xmlReader.next();
        }
        return element;
    }
}
