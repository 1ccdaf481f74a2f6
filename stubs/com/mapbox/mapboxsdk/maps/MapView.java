// Stand-in for the Mapbox map SDK's MapView: the real SDK needs a native renderer that cannot run on the JVM.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

/**
 * Shows its one MapboxMap as a plain picture: a light background, the lines, the markers (their
 * icons, else dots) and the own location (a blue dot), projected with Web Mercator around the
 * camera target.
 */
public class MapView extends FrameLayout
{
    private static final String STATE_PREFIX = "mapbox_camera_";

    private final MapboxMap mapboxMap = new MapboxMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Projection of the current drawing: world size and the world position of the view's corner, in pixels.
    private double scale;
    private double left;
    private double top;

    public MapView(Context context)
    {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Restores the camera saved by onSaveInstanceState.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_PREFIX + "zoom"))
        {
            mapboxMap.setCameraPosition(new CameraPosition(
                    new LatLng(savedInstanceState.getDouble(STATE_PREFIX + "lat"), savedInstanceState.getDouble(STATE_PREFIX + "lng")),
                    savedInstanceState.getDouble(STATE_PREFIX + "zoom"),
                    savedInstanceState.getDouble(STATE_PREFIX + "tilt"),
                    savedInstanceState.getDouble(STATE_PREFIX + "bearing")));
        }
    }

    public void onSaveInstanceState(Bundle outState)
    {
        CameraPosition camera = mapboxMap.getCameraPosition();
        outState.putDouble(STATE_PREFIX + "lat", camera.target.getLatitude());
        outState.putDouble(STATE_PREFIX + "lng", camera.target.getLongitude());
        outState.putDouble(STATE_PREFIX + "zoom", camera.zoom);
        outState.putDouble(STATE_PREFIX + "tilt", camera.tilt);
        outState.putDouble(STATE_PREFIX + "bearing", camera.bearing);
    }

    // Nothing to start, pause or free: the picture is drawn on demand.
    public void onStart()
    {
    }

    public void onResume()
    {
    }

    public void onPause()
    {
    }

    public void onStop()
    {
    }

    public void onLowMemory()
    {
    }

    /**
     * Stops the map's own-location updates.
     */
    public void onDestroy()
    {
        mapboxMap.onDestroy();
    }

    /**
     * Hands the map over later on the main thread, like the real SDK once its map is loaded.
     */
    public void getMapAsync(final OnMapReadyCallback callback)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onMapReady(mapboxMap);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // The background is a fixed colour, and the map's style URL is never read here. The real
        // MapView draws the style's layers and tiles instead.
        canvas.drawColor(Color.rgb(238, 236, 228));
        CameraPosition camera = mapboxMap.getCameraPosition();
        float density = getResources().getDisplayMetrics().density;
        scale = CameraUpdateFactory.TILE_SIZE_DP * density * Math.pow(2, camera.zoom);
        left = (camera.target.getLongitude() + 180) / 360 * scale - getWidth() / 2.0;
        top = CameraUpdateFactory.mercatorY(camera.target.getLatitude()) * scale - getHeight() / 2.0;
        canvas.save();
        // Only the bearing turns the picture, and camera.tilt is never applied. The real map also
        // pitches its view by the tilt.
        canvas.rotate((float) -camera.bearing, getWidth() / 2f, getHeight() / 2f);

        paint.setStyle(Paint.Style.STROKE);
        for (Polyline line : mapboxMap.getPolylines())
        {
            Path path = new Path();
            List<LatLng> points = line.getPoints();
            for (int i = 0; i < points.size(); i++)
            {
                float px = screenX(points.get(i).getLongitude());
                float py = screenY(points.get(i).getLatitude());
                if (i == 0)
                {
                    path.moveTo(px, py);
                }
                else
                {
                    path.lineTo(px, py);
                }
            }
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth() * density);
            canvas.drawPath(path, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(200, 40, 40));
        for (Marker marker : mapboxMap.getMarkers())
        {
            LatLng position = marker.getPosition();
            float x = screenX(position.getLongitude());
            float y = screenY(position.getLatitude());
            Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
            if (icon != null)
            {
                canvas.drawBitmap(icon, x - icon.getWidth() / 2f, y - icon.getHeight() / 2f, null);
            }
            else
            {
                canvas.drawCircle(x, y, 6 * density, paint);
            }
        }
        Location myLocation = mapboxMap.getMyLocation();
        if (myLocation != null)
        {
            paint.setColor(Color.rgb(30, 120, 230));
            canvas.drawCircle(screenX(myLocation.getLongitude()), screenY(myLocation.getLatitude()), 8 * density, paint);
        }
        canvas.restore();
    }

    private float screenX(double longitude)
    {
        return (float) ((longitude + 180) / 360 * scale - left);
    }

    private float screenY(double latitude)
    {
        return (float) (CameraUpdateFactory.mercatorY(latitude) * scale - top);
    }
}
