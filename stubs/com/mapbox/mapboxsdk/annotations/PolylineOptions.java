// Stand-in for the Mapbox map SDK's PolylineOptions: the real SDK needs a native renderer that cannot run on the JVM.
package com.mapbox.mapboxsdk.annotations;

import android.graphics.Color;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builder of the line that MapboxMap.addPolyline draws. The width is in dp.
 */
public class PolylineOptions
{
    private final List<LatLng> points = new ArrayList<>();
    private int color = Color.BLACK;
    private float width = 10;

    public PolylineOptions add(LatLng... points)
    {
        Collections.addAll(this.points, points);
        return this;
    }

    public PolylineOptions color(int color)
    {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width)
    {
        this.width = width;
        return this;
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
