// Stand-in for the Mapbox map SDK's LatLngBounds: the real SDK needs a native renderer that cannot run on the JVM.
package com.mapbox.mapboxsdk.geometry;

import java.util.List;

/**
 * The smallest latitude/longitude box around the points given to its Builder.
 */
public class LatLngBounds
{
    private final double latNorth;
    private final double latSouth;
    private final double lonEast;
    private final double lonWest;

    private LatLngBounds(double latNorth, double lonEast, double latSouth, double lonWest)
    {
        this.latNorth = latNorth;
        this.lonEast = lonEast;
        this.latSouth = latSouth;
        this.lonWest = lonWest;
    }

    public double getLatNorth()
    {
        return latNorth;
    }

    public double getLatSouth()
    {
        return latSouth;
    }

    public double getLonEast()
    {
        return lonEast;
    }

    public double getLonWest()
    {
        return lonWest;
    }

    public LatLng getCenter()
    {
        return new LatLng((latNorth + latSouth) / 2, (lonEast + lonWest) / 2);
    }

    @Override
    public String toString()
    {
        return "N:" + latNorth + "; E:" + lonEast + "; S:" + latSouth + "; W:" + lonWest;
    }

    public static final class Builder
    {
        private double north = -90;
        private double south = 90;
        private double east = -180;
        private double west = 180;
        private int count;

        public Builder include(LatLng point)
        {
            north = Math.max(north, point.getLatitude());
            south = Math.min(south, point.getLatitude());
            east = Math.max(east, point.getLongitude());
            west = Math.min(west, point.getLongitude());
            count++;
            return this;
        }

        public Builder includes(List<LatLng> points)
        {
            for (LatLng point : points)
            {
                include(point);
            }
            return this;
        }

        /**
         * A single point gives an empty box at that point; no point at all is an error.
         */
        public LatLngBounds build()
        {
            if (count == 0)
            {
                throw new IllegalStateException("Cannot create a LatLngBounds without points");
            }
            return new LatLngBounds(north, east, south, west);
        }
    }
}
