// Stand-in for the Mapbox map SDK's CameraUpdate: the real SDK needs a native renderer that cannot run on the JVM.
package com.mapbox.mapboxsdk.camera;

import android.view.View;

/**
 * A camera change, made by CameraUpdateFactory.
 */
public interface CameraUpdate
{
    /**
     * The camera position this update gives, starting from the map's current position, for a map
     * shown in the given view.
     */
    CameraPosition getCameraPosition(CameraPosition current, View mapView);
}
