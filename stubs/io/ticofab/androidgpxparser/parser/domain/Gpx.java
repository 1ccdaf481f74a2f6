// Stand-in for the GPX parser library's Gpx: that library is not served by any registry.
package io.ticofab.androidgpxparser.parser.domain;

import java.util.List;

/**
 * A parsed GPX document: its waypoints.
 */
public class Gpx {
    private final List<WayPoint> wayPoints;

    public Gpx(List<WayPoint> wayPoints) {
        this.wayPoints = wayPoints;
    }

    public List<WayPoint> getWayPoints() {
        return wayPoints;
    }
}
