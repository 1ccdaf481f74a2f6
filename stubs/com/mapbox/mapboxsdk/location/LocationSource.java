// Stand-in for the Mapbox map SDK's LocationSource: the real SDK needs a native renderer that cannot run on the JVM.
package com.mapbox.mapboxsdk.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.mapbox.services.android.telemetry.location.LocationEngine;
import com.mapbox.services.android.telemetry.location.LocationEngineListener;

/**
 * A location engine backed by Android's LocationManager GPS provider. Every fix goes to each
 * LocationEngineListener.
 */
public class LocationSource extends LocationEngine
{
    private final LocationManager locationManager;
    private boolean connected;
    private final LocationListener gpsListener = new LocationListener()
    {
        @Override
        public void onLocationChanged(Location location)
        {
            for (LocationEngineListener listener : locationListeners)
            {
                listener.onLocationChanged(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }

        @Override
        public void onProviderEnabled(String provider)
        {
        }

        @Override
        public void onProviderDisabled(String provider)
        {
        }
    };

    public LocationSource(Context context)
    {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * A new source each call (no shared instance).
     */
    public static LocationSource getLocationEngine(Context context)
    {
        return new LocationSource(context.getApplicationContext());
    }

    @Override
    public void activate()
    {
        connected = true;
        for (LocationEngineListener listener : locationListeners)
        {
            listener.onConnected();
        }
    }

    @Override
    public void deactivate()
    {
        removeLocationUpdates();
        connected = false;
    }

    @Override
    public boolean isConnected()
    {
        return connected;
    }

    @Override
    public Location getLastLocation()
    {
        return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /**
     * Every fix, at once and on the main thread.
     */
    @Override
    public void requestLocationUpdates()
    {
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener, Looper.getMainLooper());
    }

    @Override
    public void removeLocationUpdates()
    {
        locationManager.removeUpdates(gpsListener);
    }

    @Override
    public Type obtainType()
    {
        return Type.ANDROID;
    }
}
