// Stand-in for the Mapbox map SDK's LatLng: the real SDK needs a native renderer that cannot run on the JVM.
package com.mapbox.mapboxsdk.geometry;

/**
 * A mutable point in degrees.
 */
public class LatLng
{
    private double latitude;
    private double longitude;

    public LatLng()
    {
    }

    public LatLng(double latitude, double longitude)
    {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof LatLng))
        {
            return false;
        }
        LatLng other = (LatLng) o;
        return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode()
    {
        return 31 * Double.hashCode(latitude) + Double.hashCode(longitude);
    }

    @Override
    public String toString()
    {
        return "LatLng [latitude=" + latitude + ", longitude=" + longitude + "]";
    }
}
