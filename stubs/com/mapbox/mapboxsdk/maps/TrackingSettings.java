// Stand-in for the Mapbox map SDK's TrackingSettings: the real SDK needs a native renderer that cannot run on the JVM.
package com.mapbox.mapboxsdk.maps;

/**
 * How the camera follows the map's own location: tracking mode 4 follows it, 0 does not;
 * bearing mode 8 turns the map to the direction of travel.
 */
public class TrackingSettings
{
    static final int TRACKING_FOLLOW = 4;
    static final int BEARING_GPS = 8;

    private final MapboxMap mapboxMap;
    private int myLocationTrackingMode;
    private int myBearingTrackingMode;

    TrackingSettings(MapboxMap mapboxMap)
    {
        this.mapboxMap = mapboxMap;
    }

    /**
     * The stand-in map takes no gestures, so there is no tracking for one to dismiss.
     */
    public void setDismissAllTrackingOnGesture(boolean dismissAllTrackingOnGesture)
    {
    }

    /**
     * Stores the mode and tells the map, which tells its tracking-mode listener.
     */
    public void setMyLocationTrackingMode(int myLocationTrackingMode)
    {
        this.myLocationTrackingMode = myLocationTrackingMode;
        mapboxMap.onMyLocationTrackingModeChange(myLocationTrackingMode);
    }

    public int getMyLocationTrackingMode()
    {
        return myLocationTrackingMode;
    }

    public void setMyBearingTrackingMode(int myBearingTrackingMode)
    {
        this.myBearingTrackingMode = myBearingTrackingMode;
    }

    public int getMyBearingTrackingMode()
    {
        return myBearingTrackingMode;
    }

    /**
     * The camera moves at once (see MapboxMap), so there is no animation to switch.
     */
    public void setLocationChangeAnimationEnabled(boolean locationChangeAnimationEnabled)
    {
    }
}
