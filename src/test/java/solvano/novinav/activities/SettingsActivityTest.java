/*
 * Checks that SettingsActivity restores and stores six preferences through PreferenceHandler, and
 * that MainActivity applies them once the menu returns. The first test changes every control from
 * its starting state and waits for the stored styles. It then checks the stored checkbox values,
 * returns to main and checks the map style, the camera tilt, the lean-angle gauge, a bicycle
 * travel time and a friend marker at the user's own position. The second test stores the values
 * first, then checks that the opened screen shows them and leaves them stored as they were.
 */
package solvano.novinav.activities;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import solvano.novinav.Host;
import solvano.novinav.R;
import solvano.novinav.helpers.preferences.PreferenceHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The settings screen restores and stores each setting, and the main screen applies them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Anna's unique id is used both to log her in and to find her marker by its snippet.
     */
    private static final String ANNA = "59f1a2b3c4d5e";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Reads and writes the same stored preferences as the activities, always through the
     * application context.
     */
    private final PreferenceHandler preferences = new PreferenceHandler();
    @Rule
    public final Host.Server server = new Host.Server();

    @Test
    public void storesTheChoicesAndTheMainScreenAppliesThem() {
        Host.logIn("Anna Rider", "anna@example.com", ANNA, "1");
        MainActivity main = Host.openMain();
        MapboxMap map = Host.map(main, R.id.mapView);
        Host.fix(Host.HOME[0], Host.HOME[1], 0);
        // With tilt on by default the camera starts at 50; once tilt is disabled it must be 0.
        assertEquals(50, map.getCameraPosition().tilt, 0);
        MenuActivity menu = Host.openMenu(main);
        menu.findViewById(R.id.btnMenuSettings).performClick();
        SettingsActivity settings = Host.next(SettingsActivity.class);
        Spinner mapStyle = settings.findViewById(R.id.mapStyleSpinner);
        // New selections are made only after the map style spinner shows position 1, the stored
        // style. This way the screen's own restore comes before the test's changes.
        Host.waitFor(() -> mapStyle.getSelectedItemPosition() == 1);

        mapStyle.setSelection(2);
        ((Spinner) settings.findViewById(R.id.routeStyleSpinner)).setSelection(1);
        // One click toggles each box from its default: rerouting and tilt become "disabled", the
        // angle meter becomes "show-meter" and friends' locations become "enabled".
        for (int box : new int[]{R.id.chkRerouting, R.id.chkTiltMap, R.id.chkAngleMeter, R.id.chkShowFriendsLocations}) {
            settings.findViewById(box).performClick();
        }
        // The two spinner choices are waited for, while the checkbox values are read right after.
        Host.waitFor(() -> preferences.getMapStyle(context).equals(PreferenceHandler.PR_MAP_STYLE_DARK)
                && preferences.getRouteStyle(context).equals(PreferenceHandler.PR_ROUTE_MODE_BICYCLE));
        assertEquals("disabled", preferences.getReroutingPref(context));
        assertEquals("disabled", preferences.getTiltPref(context));
        assertEquals("show-meter", preferences.getTiltMeterPref(context));
        assertEquals("enabled", preferences.getShowFriendsLocationPref(context));

        settings.finish();
        menu.findViewById(R.id.btnMenuExit).performClick();
        Host.returnResult(main, menu);

        // The dark style must now be applied to the map the test kept from before opening the
        // menu.
        assertEquals(PreferenceHandler.PR_MAP_STYLE_DARK, map.getStyleUrl());
        assertEquals(0, map.getCameraPosition().tilt, 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.leanAngleGuage).getVisibility());
        // 5.8 km to Bunnik at the bicycle costing's 18 km/h.
        Host.pickPlace(main, "Bunnik", Host.BUNNIK[0], Host.BUNNIK[1]);
        Host.waitFor(() -> Host.metresTo(Host.line(map), Host.BUNNIK[0], Host.BUNNIK[1]) < 1);
        // The arithmetic: 5.8 km / 18 km/h = 0.322 h = 19.3 minutes, shown as "19 min".
        assertEquals("19 min", ((TextView) main.findViewById(R.id.txtTotalTime)).getText().toString());
        // Riding on, her position goes to the server and comes back as a marker.
        Host.waitFor(() -> {
            // The fix is repeated on every check, so new positions keep arriving. The wait ends
            // once a marker carrying Anna's id lies within 1 m of HOME.
            Host.fix(Host.HOME[0], Host.HOME[1], 0);
            return friendMarker(map, ANNA);
        });
    }

    @Test
    public void openingSettingsKeepsTheStoredChoices() {
        preferences.saveMapStyle(context, PreferenceHandler.PR_MAP_STYLE_DARK);
        preferences.saveRouteStyle(context, PreferenceHandler.PR_ROUTE_MODE_WALKING);
        preferences.saveReroutingPref(context, "disabled");
        preferences.saveTiltPref(context, "disabled");
        preferences.saveTiltMeterPref(context, "show-meter");
        preferences.saveShowFriendsLocationPref(context, "enabled");

        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        Spinner mapStyle = settings.findViewById(R.id.mapStyleSpinner);
        Spinner routeStyle = settings.findViewById(R.id.routeStyleSpinner);
        // Position 2 stands for the dark map style and for walking in their two spinners.
        Host.waitFor(() -> mapStyle.getSelectedItemPosition() == 2 && routeStyle.getSelectedItemPosition() == 2);
        // AdapterView reports a selection to its listener during layout. Waiting until neither
        // spinner has a layout pending lets any such callback run before the stored values are
        // checked below.
        Host.waitFor(() -> !mapStyle.isLayoutRequested() && !routeStyle.isLayoutRequested());

        assertFalse(((CheckBox) settings.findViewById(R.id.chkRerouting)).isChecked());
        assertFalse(((CheckBox) settings.findViewById(R.id.chkTiltMap)).isChecked());
        assertTrue(((CheckBox) settings.findViewById(R.id.chkAngleMeter)).isChecked());
        assertTrue(((CheckBox) settings.findViewById(R.id.chkShowFriendsLocations)).isChecked());
        // A fresh handler reads the stored values back, to show that opening the screen did not
        // overwrite them.
        PreferenceHandler stored = new PreferenceHandler();
        assertEquals(PreferenceHandler.PR_MAP_STYLE_DARK, stored.getMapStyle(context));
        assertEquals(PreferenceHandler.PR_ROUTE_MODE_WALKING, stored.getRouteStyle(context));
        assertEquals("disabled", stored.getReroutingPref(context));
        assertEquals("disabled", stored.getTiltPref(context));
        assertEquals("show-meter", stored.getTiltMeterPref(context));
        assertEquals("enabled", stored.getShowFriendsLocationPref(context));
    }

    /**
     * Only the first marker whose snippet equals the id is judged. If it lies more than 1 m from
     * HOME, the result is false and later markers are not looked at.
     */
    private static boolean friendMarker(MapboxMap map, String uniqueId) {
        for (Marker marker : map.getMarkers()) {
            if (uniqueId.equals(marker.getSnippet())) {
                return Host.metresTo(List.of(marker.getPosition()), Host.HOME[0], Host.HOME[1]) < 1;
            }
        }
        return false;
    }
}
