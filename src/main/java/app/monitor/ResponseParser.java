/*
 * Parses XML reply strings into small result objects for login, logout and event sending. Each
 * parse method creates a pull parser with createParser, walks events until END_DOCUMENT, and
 * copies the text or attributes of known tags into a fresh response. The defaults of each response
 * describe a failure. Any exception, including one from malformed XML, is logged and the partly
 * filled response is returned, so callers always get an object. parseLongOrDefault is a separate
 * helper for numeric text.
 */
package app.monitor;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Response XML data parser
 */
public final class ResponseParser {

    /**
     * Namespace processing is off, so getName returns names as written, including any prefix. The
     * tag comparisons below therefore match only unprefixed names. A null xml string makes the
     * StringReader constructor throw NullPointerException.
     */
    public static XmlPullParser createParser( String xml ) throws XmlPullParserException {
        final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        final XmlPullParser parser = factory.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(xml));
        return parser;
    }

    /**
     * Returns dflt for null, empty or non-numeric text and for values outside the long range:
     * "12x" or " 5" give dflt, while "-5" gives -5. Each failure is logged with its stack trace.
     */
    public static long parseLongOrDefault( String data, long dflt ) {
        try {
            return Long.parseLong( data );
        } catch (NumberFormatException nfe) {
            android.util.Log.e(TAG, "Error while parsing long " + data, nfe);
            return dflt;
        }
    }

    /**
     * Never throws. On a parse error the fields read so far are kept and the rest keep their
     * defaults. Each element takes the last TEXT event seen after the latest start tag, or null.
     */
    public static LoginResponse parseLoginResponse( String response ) {
        final LoginResponse resp = new LoginResponse();
        try {
            XmlPullParser parser = createParser(response);
            int eventType = parser.getEventType();
            String currentText = null;
            // currentText is cleared at each start tag, so an element without text yields null.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for TEXT and document events, which is why each comparison below
                // puts the literal first.
                String name = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        currentText = null;
                        break;
                    case XmlPullParser.END_TAG:
                        if ("result".equals(name)) {
                            resp.result = currentText;
                            // The comparison ignores case but not surrounding whitespace, so
                            // "SUCCESS" sets success while " Success" leaves it false. result
                            // keeps the raw text either way.
                            if ( currentText != null && "Success".equalsIgnoreCase(currentText) ) {
                                resp.success = true;
                            }
                        } else if ("id".equals(name)) {
                            resp.id = currentText;
                        } else if ("config".equals(name)) {
                            resp.config = currentText;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        currentText = parser.getText();
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception ex) {
            android.util.Log.e("c.f.a.c0", "parseLoginResponse: Error while parsing XML", ex);
        }
        return resp;
    }

    /**
     * Uses the same event walk as parseLoginResponse but reads only result; a result element
     * without text leaves result null.
     */
    public static LogoutResponse parseLogoutResponse( String response ) {
        final LogoutResponse resp = new LogoutResponse();
        try {
            XmlPullParser parser = createParser(response);
            int eventType = parser.getEventType();
            String currentText = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        currentText = null;
                        break;
                    case XmlPullParser.END_TAG:
                        if ("result".equals(name)) {
                            resp.result = currentText;
                            if ( currentText != null && "Success".equalsIgnoreCase(currentText) ) {
                                resp.success = true;
                            }
                        }
                        break;
                    case XmlPullParser.TEXT:
                        currentText = parser.getText();
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception ex) {
            android.util.Log.e(TAG, "parseLogoutResponse: Error while parsing XML", ex);
        }
        return resp;
    }

    public static EventSendResponse parseSendResponse( String response ) {
        EventSendResponse resp = new EventSendResponse();

        try {
            XmlPullParser parser = createParser(response);
            int eventType = parser.getEventType();
            // Only a start tag named mirimon is inspected. With several such tags, the last status
            // attribute read wins, and a reply without one keeps "failure".
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                switch (eventType) {
                    case XmlPullParser.END_TAG:
                        break;
                    case XmlPullParser.START_TAG:
                        if ("mirimon".equals(name)) {
                            for ( int i = 0; i < parser.getAttributeCount(); i++ ) {
                                if ( "status".equals( parser.getAttributeName(i) ) ) {
                                    resp.status = parser.getAttributeValue(i);
                                }
                                else if ( "version".equals( parser.getAttributeName(i) ) || "status_code".equals( parser.getAttributeName(i) ) ) {
                                    parser.getAttributeValue(i);
                                }
                            }
                        }
                        break;
                    case XmlPullParser.TEXT:
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception ex) {
            android.util.Log.e(TAG, "parseEventSendResponse: Error while parsing XML", ex);
        }
        return resp;
    }

    /**
     * The defaults stand for a failed login until parsing finds a result element; success becomes
     * true only for Success text.
     */
    public static class LoginResponse {

        public String result = "Failure";
        public boolean success = false;

        public int code;
        public String id;
        public String config;

    }

    public static class LogoutResponse {

        public String result = "Failure";
        public boolean success = false;

    }

    /**
     * status holds the raw attribute text, and its lowercase default differs from the capitalised
     * "Failure" used by the other two responses.
     */
    public static class EventSendResponse {

        public String status = "failure";

    }

    private static final String TAG = "c0";

}
