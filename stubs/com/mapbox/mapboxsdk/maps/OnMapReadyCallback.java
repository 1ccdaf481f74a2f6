// Stand-in for the Mapbox map SDK's OnMapReadyCallback: the real SDK needs a native renderer that cannot run on the JVM.
package com.mapbox.mapboxsdk.maps;

/**
 * Receives the map from MapView.getMapAsync.
 */
public interface OnMapReadyCallback
{
    void onMapReady(MapboxMap mapboxMap);
}
