public final class XmlParser {
    public final EventNode parse(XmlReader xmlReader, boolean trimWhitespace) throws Exception {
        xmlReader.next();
        return parseElement(xmlReader, trimWhitespace);
    }

    private EventNode parseElement(XmlReader xmlReader, boolean trimWhitespace) throws Exception {
        EventNode root = new EventNode(1);
        // Each element must start on event type 2; any other event here is a malformed document.
        if (xmlReader.eventType != 2) {
            throw new Exception(new StringBuffer().append("Illegal XML state: ").append(xmlReader.elementName).append(", ").append(xmlReader.eventType)
                    .toString());
        }
        int i = 0;
        while (i < xmlReader.attributeCount) {
            root.setAttribute(xmlReader.getAttributeName(i), xmlReader.getAttributeValue(i));
            i++;
        }
        xmlReader.next();
        // Reads children until event type 3 closes this element; nested type-2 starts recurse.
        while (xmlReader.eventType != 3) {
            if (xmlReader.eventType == 2) {
                root.addChild(parseElement(xmlReader, trimWhitespace));
            } else if (xmlReader.eventType == 4 && !(trimWhitespace && xmlReader.isWhitespace())) {
                EventNode child = new EventNode(0);
                child.name = xmlReader.getText();
                root.addChild(child);
            }
            xmlReader.next();
        }
        return root;
    }
}
