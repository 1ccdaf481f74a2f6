// Stand-in for the Mapbox map SDK's MapboxMap: the real SDK needs a native renderer that cannot run on the JVM.
package com.mapbox.mapboxsdk.maps;

import android.location.Location;
import android.support.annotation.Nullable;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationSource;
import com.mapbox.services.android.telemetry.location.LocationEngine;
import com.mapbox.services.android.telemetry.location.LocationEngineListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of one MapView: its lines, markers, camera, style and own location. Camera changes take
 * effect at once (eased and animated ones too), call the camera-move listener and redraw the view.
 */
public class MapboxMap
{
    private static final double MIN_ZOOM = 0;
    private static final double MAX_ZOOM = 22;

    private final MapView mapView;
    private final TrackingSettings trackingSettings = new TrackingSettings(this);
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private String styleUrl = "mapbox://styles/mapbox/streets-v9";

    private OnMyLocationChangeListener onMyLocationChangeListener;
    private OnMyLocationTrackingModeChangeListener onMyLocationTrackingModeChangeListener;
    private OnCameraMoveListener onCameraMoveListener;

    private LocationEngine locationSource;
    private LocationEngine activeLocationSource;
    private Location myLocation;
    private final LocationEngineListener locationListener = new LocationEngineListener()
    {
        @Override
        public void onConnected()
        {
        }

        @Override
        public void onLocationChanged(Location location)
        {
            onMyLocationFix(location);
        }
    };

    MapboxMap(MapView mapView)
    {
        this.mapView = mapView;
    }

    public TrackingSettings getTrackingSettings()
    {
        return trackingSettings;
    }

    public String getStyleUrl()
    {
        return styleUrl;
    }

    public void setStyleUrl(String styleUrl)
    {
        // The URL is only stored, and nothing in the drawing reads it. The real SDK loads the
        // style from this URL and redraws the map with it.
        this.styleUrl = styleUrl;
        mapView.invalidate();
    }

    // Camera

    public CameraPosition getCameraPosition()
    {
        return cameraPosition;
    }

    public void setCameraPosition(CameraPosition position)
    {
        moveCamera(CameraUpdateFactory.newCameraPosition(position));
    }

    private void moveCamera(CameraUpdate update)
    {
        CameraPosition next = update.getCameraPosition(cameraPosition, mapView);
        double zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        cameraPosition = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        // The move listener fires once for each update. The real SDK calls it again and again
        // while an eased or animated camera is moving.
        if (onCameraMoveListener != null)
        {
            onCameraMoveListener.onCameraMove();
        }
        mapView.invalidate();
    }

    public void easeCamera(CameraUpdate update)
    {
        moveCamera(update);
    }

    /**
     * durationMs is ignored, so the camera jumps at once as in moveCamera. The real SDK eases the
     * camera over that many milliseconds.
     */
    public void easeCamera(CameraUpdate update, int durationMs)
    {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update)
    {
        moveCamera(update);
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener)
    {
        onCameraMoveListener = listener;
    }

    // Lines and markers

    public Polyline addPolyline(PolylineOptions options)
    {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        mapView.invalidate();
        return polyline;
    }

    public List<Polyline> getPolylines()
    {
        return new ArrayList<>(polylines);
    }

    public Marker addMarker(MarkerViewOptions options)
    {
        Marker marker = new Marker(options);
        markers.add(marker);
        mapView.invalidate();
        return marker;
    }

    public List<Marker> getMarkers()
    {
        return new ArrayList<>(markers);
    }

    /**
     * Removes every line and marker.
     */
    public void clear()
    {
        polylines.clear();
        markers.clear();
        mapView.invalidate();
    }

    // Own location

    /**
     * Uses this source for the own location instead of the default GPS one.
     */
    public void setLocationSource(LocationSource source)
    {
        boolean restart = activeLocationSource != null && source != locationSource;
        if (restart)
        {
            setMyLocationEnabled(false);
        }
        locationSource = source;
        if (restart)
        {
            setMyLocationEnabled(true);
        }
    }

    /**
     * With true, fixes of the location source become the map's own location; with false, the
     * source's updates stop.
     */
    public void setMyLocationEnabled(boolean enabled)
    {
        if (enabled && activeLocationSource == null)
        {
            activeLocationSource = locationSource != null
                    ? locationSource : LocationSource.getLocationEngine(mapView.getContext());
            activeLocationSource.addLocationEngineListener(locationListener);
            activeLocationSource.activate();
            activeLocationSource.requestLocationUpdates();
        }
        else if (!enabled && activeLocationSource != null)
        {
            activeLocationSource.removeLocationEngineListener(locationListener);
            activeLocationSource.removeLocationUpdates();
            activeLocationSource = null;
        }
    }

    /**
     * The last fix, or null before the first one.
     */
    public Location getMyLocation()
    {
        return myLocation;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener)
    {
        onMyLocationChangeListener = listener;
    }

    public void setOnMyLocationTrackingModeChangeListener(OnMyLocationTrackingModeChangeListener listener)
    {
        onMyLocationTrackingModeChangeListener = listener;
    }

    private void onMyLocationFix(Location location)
    {
        myLocation = location;
        if (trackingSettings.getMyLocationTrackingMode() == TrackingSettings.TRACKING_FOLLOW)
        {
            followMyLocation();
        }
        else
        {
            mapView.invalidate();
        }
        if (onMyLocationChangeListener != null)
        {
            onMyLocationChangeListener.onMyLocationChange(location);
        }
    }

    /**
     * Called by TrackingSettings; following starts at the last fix.
     */
    void onMyLocationTrackingModeChange(int mode)
    {
        if (mode == TrackingSettings.TRACKING_FOLLOW && myLocation != null)
        {
            followMyLocation();
        }
        if (onMyLocationTrackingModeChangeListener != null)
        {
            onMyLocationTrackingModeChangeListener.onMyLocationTrackingModeChange(mode);
        }
    }

    private void followMyLocation()
    {
        CameraPosition.Builder builder = new CameraPosition.Builder()
                .target(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
        if (trackingSettings.getMyBearingTrackingMode() == TrackingSettings.BEARING_GPS && myLocation.hasBearing())
        {
            builder.bearing(myLocation.getBearing());
        }
        setCameraPosition(builder.build());
    }

    /**
     * Called by MapView.onDestroy: stops the own-location updates.
     */
    void onDestroy()
    {
        setMyLocationEnabled(false);
    }

    public interface OnMyLocationChangeListener
    {
        void onMyLocationChange(@Nullable Location location);
    }

    public interface OnMyLocationTrackingModeChangeListener
    {
        void onMyLocationTrackingModeChange(int myLocationTrackingMode);
    }

    public interface OnCameraMoveListener
    {
        void onCameraMove();
    }
}
