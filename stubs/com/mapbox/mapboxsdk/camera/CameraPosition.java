// Stand-in for the Mapbox map SDK's CameraPosition: the real SDK needs a native renderer that cannot run on the JVM.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Where the camera looks: target, zoom, tilt (degrees from straight down) and bearing (degrees
 * clockwise from north). A value left unset on the Builder (null target, NaN number) keeps the
 * map's current value when the position is applied.
 */
public final class CameraPosition
{
    public final LatLng target;
    public final double zoom;
    public final double tilt;
    public final double bearing;

    public CameraPosition(LatLng target, double zoom, double tilt, double bearing)
    {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    @Override
    public String toString()
    {
        return "Target: " + target + ", Zoom:" + zoom + ", Bearing:" + bearing + ", Tilt:" + tilt;
    }

    public static final class Builder
    {
        private LatLng target;
        private double zoom = Double.NaN;
        private double tilt = Double.NaN;
        private double bearing = Double.NaN;

        public Builder target(LatLng target)
        {
            this.target = target;
            return this;
        }

        public Builder zoom(double zoom)
        {
            this.zoom = zoom;
            return this;
        }

        public Builder tilt(double tilt)
        {
            this.tilt = tilt;
            return this;
        }

        public Builder bearing(double bearing)
        {
            this.bearing = bearing;
            return this;
        }

        public CameraPosition build()
        {
            return new CameraPosition(target, zoom, tilt, bearing);
        }
    }
}
