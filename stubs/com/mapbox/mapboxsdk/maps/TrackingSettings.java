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
    private boolean dismissAllTrackingOnGesture = true;
    private boolean locationChangeAnimationEnabled = true;

    TrackingSettings(MapboxMap mapboxMap)
    {
        this.mapboxMap = mapboxMap;
    }

    public void setDismissAllTrackingOnGesture(boolean dismissAllTrackingOnGesture)
    {
        this.dismissAllTrackingOnGesture = dismissAllTrackingOnGesture;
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

    public void setLocationChangeAnimationEnabled(boolean locationChangeAnimationEnabled)
    {
        this.locationChangeAnimationEnabled = locationChangeAnimationEnabled;
    }
}
