// Stand-in for the GPX parser library's GPXParser: that library is not served by any registry.
package io.ticofab.androidgpxparser.parser;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import io.ticofab.androidgpxparser.parser.domain.Gpx;
import io.ticofab.androidgpxparser.parser.domain.WayPoint;

/**
 * Reads a GPX document. Only its waypoints are read (tracks and routes are skipped).
 */
public class GPXParser {

    /**
     * Every <wpt lat=".." lon=".."> in document order. The stream is left open.
     */
    public Gpx parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        List<WayPoint> wayPoints = new ArrayList<>();
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "wpt".equals(parser.getName())) {
                String lat = parser.getAttributeValue(null, "lat");
                String lon = parser.getAttributeValue(null, "lon");
                if (lat == null || lon == null) {
                    throw new XmlPullParserException("wpt without lat or lon", parser, null);
                }
                wayPoints.add(new WayPoint(Double.valueOf(lat.trim()), Double.valueOf(lon.trim())));
            }
        }
        return new Gpx(wayPoints);
    }
}
