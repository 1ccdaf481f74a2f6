// Stand-in for the Valhalla routing client's ValhallaLocation (com.mapzen): no served release of
// the client has the form this app calls, so the routing client is written here from its callers.
package com.mapzen.model;

/**
 * A latitude/longitude pair in degrees.
 */
public class ValhallaLocation {

    private double latitude;
    private double longitude;

    public ValhallaLocation() {}

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
