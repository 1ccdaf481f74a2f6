/*
 * Starts the main screen after writing settings through PreferenceHandler and logging a user in,
 * so the screen reads them as it starts up. It then checks what the screen shows: the stored map
 * style, zoom and tilt, the lean-angle meter, the highlighted choice button and the permission
 * request. Once location is granted it checks the own position and speed, and finally the
 * notification badge. The order matters: a fix sent before the grant must not reach the map, and
 * the same fix sent after the grant must.
 */
package solvano.novinav.activities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import solvano.novinav.Host;
import solvano.novinav.R;
import solvano.novinav.helpers.PermissionChecker;
import solvano.novinav.helpers.preferences.PreferenceHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opening the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final Host.Server server = new Host.Server();

    @Test
    public void opensWithStoredSettingsBadgeAndOwnPositionOnceLocationIsGranted() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceHandler settings = new PreferenceHandler();
        settings.saveMapStyle(context, PreferenceHandler.PR_MAP_STYLE_DARK);
        settings.saveZoomPref(context, 17.0);
        settings.saveTiltPref(context, PreferenceHandler.PR_ENABLED);
        settings.saveChoicePref(context, PreferenceHandler.PR_CHOICE_MUSIC);
        settings.saveTiltMeterPref(context, PreferenceHandler.PR_TILT_METER_SHOW);
        // The user is logged in before the screen starts; the notification count checked at the
        // end is hers.
        Host.logIn("Anna Rider", "anna@example.com", "59f1a2b3c4d5e", "1");

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        MapboxMap map = Host.map(activity, R.id.mapView);
        assertEquals(PreferenceHandler.PR_MAP_STYLE_DARK, map.getStyleUrl());
        assertEquals(17.0, map.getCameraPosition().zoom, 1e-9);
        // With tilt enabled, the camera is tilted 50 degrees.
        assertEquals(50.0, map.getCameraPosition().tilt, 1e-9);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.leanAngleGuage).getVisibility());
        // The stored music choice is the highlighted one.
        assertEquals(R.drawable.rounded_top_novi_blue_transparant,
                shadowOf(activity.findViewById(R.id.btnChoiceMusic).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.rounded_bottom_gray_transparant,
                shadowOf(activity.findViewById(R.id.btnChoiceZoom).getBackground()).getCreatedFromResId());
        // The screen asks for permissions while starting; the last request must include fine
        // location.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        // Not granted yet: no own position.
        Host.fix(52.09, 5.12, 10);
        // Without the permission, the fix does not reach the map's own location.
        assertNull(map.getMyLocation());

        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
        // The permissions are granted on the application, then the result is delivered to the
        // activity by hand, with both permissions granted.
        activity.onRequestPermissionsResult(PermissionChecker.REQUEST_CODE_PERMISSIONS, location,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Host.fix(52.09, 5.12, 10);
        assertEquals(52.09, map.getMyLocation().getLatitude(), 1e-9);
        // The camera follows the fix, so its target has the fix's latitude too.
        assertEquals(52.09, map.getCameraPosition().target.getLatitude(), 1e-9);
        // A fix speed of 10 m/s shows as 36 km/h (10 × 3.6).
        assertEquals("36 km/h", text(activity, R.id.txtSpeed));

        // Anna has two unseen notifications and one seen.
        Host.waitFor(() -> activity.findViewById(R.id.notificationLayout).getVisibility() == View.VISIBLE);
        assertEquals("2", text(activity, R.id.txtNotificationNumber));
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
