/*
 * Turns Android pull-parser events into SAX-like callbacks on a subclass. Start tags go to
 * onStartElement with a fresh list of attributes, non-blank text goes to onCharacters, and end
 * tags go to onEndElement. Other events are skipped. Callbacks arrive in document order on the
 * thread that calls parse. An error from the parser or from a callback ends parsing and is thrown
 * to that thread.
 */
package ru.yandex;

import android.util.Xml;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * Drives the callbacks of a subclass from an XML stream through Android's pull parser.
 */
public abstract class XmlHandler {

    public abstract void onStartElement(String name, KeyValueList attrs);

    public abstract void onEndElement(String name);

    /**
     * chars holds the element's text, trimmed, from index 0; whitespace-only text is not passed.
     */
    public abstract void onCharacters(char[] chars, int length);

    public void parse(InputStream in) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the pull parser work out the encoding from the stream itself.
        parser.setInput(in, null);
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                KeyValueList attrs = new KeyValueList();
                // Attributes are added in the order the parser reports them, as name and value
                // pairs.
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    attrs.add(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
                onStartElement(parser.getName(), attrs);
            } else if (event == XmlPullParser.TEXT) {
                // Whitespace between elements trims down to nothing and is not reported.
                String text = parser.getText().trim();
                if (text.length() > 0) {
                    char[] chars = text.toCharArray();
                    onCharacters(chars, chars.length);
                }
            } else if (event == XmlPullParser.END_TAG) {
                onEndElement(parser.getName());
            }
            event = parser.next();
        }
    }
}
