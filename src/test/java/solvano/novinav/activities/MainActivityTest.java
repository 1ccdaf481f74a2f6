package solvano.novinav.activities;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import java.time.Duration;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import solvano.novinav.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void opensTheMapAndTracksOwnPosition() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        MapboxMap[] map = new MapboxMap[1];
        ((MapView) activity.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertNotNull(map[0]);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.09);
        fix.setLongitude(5.12);
        fix.setSpeed(10);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(50));

        assertEquals(52.09, map[0].getMyLocation().getLatitude(), 1e-9);
        assertEquals("36 km/h", ((TextView) activity.findViewById(R.id.txtSpeed)).getText().toString());
    }
}
