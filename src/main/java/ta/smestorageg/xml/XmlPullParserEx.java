/*
 * Keeps an XmlPullParser together with the InputStream it reads, so callers can close that stream
 * after parsing.
 */
package ta.smestorageg.xml;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

class XmlPullParserEx {

    InputStream msIn;
    XmlPullParser mParser;

    public XmlPullParserEx(XmlPullParser parser, InputStream sIn) {
        msIn = sIn;
        mParser = parser;
    }

    public XmlPullParser getParser () {
        return mParser;
    }

    public void close () {
        // Any exception from closing is discarded, so close never throws.
        try {
            msIn.close();
        } catch (Exception e) {
        }
    }
}
