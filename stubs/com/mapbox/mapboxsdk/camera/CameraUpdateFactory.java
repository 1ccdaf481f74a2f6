// Stand-in for the Mapbox map SDK's CameraUpdateFactory: the real SDK needs a native renderer that cannot run on the JVM.
package com.mapbox.mapboxsdk.camera;

import android.util.DisplayMetrics;
import android.view.View;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

/**
 * Makes camera updates. Zoom follows Web Mercator with 512 dp tiles: the world is 512 * 2^zoom dp wide.
 */
public final class CameraUpdateFactory
{
    public static final double TILE_SIZE_DP = 512;

    private CameraUpdateFactory()
    {
    }

    /**
     * Moves to the given position; what it leaves unset keeps the current value.
     */
    public static CameraUpdate newCameraPosition(final CameraPosition position)
    {
        return new CameraUpdate()
        {
            @Override
            public CameraPosition getCameraPosition(CameraPosition current, View mapView)
            {
                return new CameraPosition(
                        position.target != null ? position.target : current.target,
                        Double.isNaN(position.zoom) ? current.zoom : position.zoom,
                        Double.isNaN(position.tilt) ? current.tilt : position.tilt,
                        Double.isNaN(position.bearing) ? current.bearing : position.bearing);
            }
        };
    }

    /**
     * Centres on the bounds, north up and untilted, at the largest zoom that fits them inside the
     * map view less the padding (pixels). A view that is not laid out counts as the screen's size.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int paddingLeft, final int paddingTop,
                                               final int paddingRight, final int paddingBottom)
    {
        return new CameraUpdate()
        {
            @Override
            public CameraPosition getCameraPosition(CameraPosition current, View mapView)
            {
                DisplayMetrics metrics = mapView.getResources().getDisplayMetrics();
                int width = mapView.getWidth() > 0 ? mapView.getWidth() : metrics.widthPixels;
                int height = mapView.getHeight() > 0 ? mapView.getHeight() : metrics.heightPixels;
                double tile = TILE_SIZE_DP * metrics.density;
                double freeWidth = Math.max(1, width - paddingLeft - paddingRight);
                double freeHeight = Math.max(1, height - paddingTop - paddingBottom);
                // Parts of the world's width and height (0..1) that the bounds cover.
                double lonSpan = (bounds.getLonEast() - bounds.getLonWest()) / 360;
                double latSpan = mercatorY(bounds.getLatSouth()) - mercatorY(bounds.getLatNorth());
                double zoom = Math.min(log2(freeWidth / (tile * lonSpan)), log2(freeHeight / (tile * latSpan)));
                return new CameraPosition(bounds.getCenter(), zoom, 0, 0);
            }
        };
    }

    /**
     * Web Mercator y of a latitude, 0 at the north edge of the world and 1 at the south edge.
     */
    public static double mercatorY(double latitude)
    {
        double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude)));
        return (1 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / Math.PI) / 2;
    }

    private static double log2(double value)
    {
        return Math.log(value) / Math.log(2);
    }
}
