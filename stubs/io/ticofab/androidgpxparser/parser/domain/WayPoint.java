// Stand-in for the GPX parser library's WayPoint: that library is not served by any registry.
package io.ticofab.androidgpxparser.parser.domain;

/**
 * A GPX waypoint's position in degrees.
 */
public class WayPoint {
    private final Double latitude;
    private final Double longitude;

    public WayPoint(Double latitude, Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return "WayPoint(" + latitude + ", " + longitude + ")";
    }
}
