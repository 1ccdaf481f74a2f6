// Stand-in for the Mapbox map SDK's MarkerViewOptions: the real SDK needs a native renderer that cannot run on the JVM.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Builder of the marker that MapboxMap.addMarker places.
 */
public class MarkerViewOptions
{
    private LatLng position;
    private Icon icon;
    private String snippet;

    public MarkerViewOptions position(LatLng position)
    {
        this.position = position;
        return this;
    }

    public MarkerViewOptions icon(Icon icon)
    {
        this.icon = icon;
        return this;
    }

    public MarkerViewOptions snippet(String snippet)
    {
        this.snippet = snippet;
        return this;
    }

    /**
     * The stand-in map shows no info windows, so the title is not kept.
     */
    public MarkerViewOptions title(String title)
    {
        return this;
    }

    public LatLng getPosition()
    {
        return position;
    }

    public Icon getIcon()
    {
        return icon;
    }

    public String getSnippet()
    {
        return snippet;
    }
}
