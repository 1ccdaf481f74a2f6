// Stand-in for the Mapbox map SDK's Polyline: the real SDK needs a native renderer that cannot run on the JVM.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * A line on the map, copied from its options when it is added.
 */
public class Polyline
{
    private final List<LatLng> points;
    private final int color;
    private final float width;

    public Polyline(PolylineOptions options)
    {
        points = new ArrayList<>(options.getPoints());
        color = options.getColor();
        width = options.getWidth();
    }

    public List<LatLng> getPoints()
    {
        return points;
    }

    public int getColor()
    {
        return color;
    }

    public float getWidth()
    {
        return width;
    }
}
