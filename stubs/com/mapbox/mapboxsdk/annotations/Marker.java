// Stand-in for the Mapbox map SDK's Marker: the real SDK needs a native renderer that cannot run on the JVM.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * A marker on the map. setPosition lets ObjectAnimator move it through the "position" property.
 */
public class Marker
{
    private LatLng position;
    private final String snippet;
    private final Icon icon;

    public Marker(MarkerViewOptions options)
    {
        setPosition(options.getPosition());
        snippet = options.getSnippet();
        icon = options.getIcon();
    }

    public LatLng getPosition()
    {
        return position;
    }

    /**
     * Keeps a copy, since an animator may hand over the same LatLng instance on every frame.
     */
    public void setPosition(LatLng position)
    {
        this.position = position == null ? null : new LatLng(position.getLatitude(), position.getLongitude());
    }

    public String getSnippet()
    {
        return snippet;
    }

    public Icon getIcon()
    {
        return icon;
    }
}
