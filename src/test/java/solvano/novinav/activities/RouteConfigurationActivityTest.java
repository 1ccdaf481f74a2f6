/*
 * Drives RouteConfigurationActivity under Robolectric with a route given as JSON in the "route"
 * intent extra, then checks what the screen shows. Each test builds the activity through open,
 * which runs the full setup lifecycle. The first test checks the route name, the ends and middle
 * point of the drawn polyline, the start spinner's choices and the map's own location after a fix.
 * The second checks that a one-point route yields the router's error toast, with no polyline and
 * no spinner adapter.
 */
package solvano.novinav.activities;

import android.Manifest;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import solvano.novinav.Host;
import solvano.novinav.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RouteConfigurationActivityTest {

    @Rule
    public final Host.Server server = new Host.Server();

    @Before
    public void setUp() throws Exception {
        // Both location permissions are granted before any test opens the activity, so the
        // permission state is the same for every test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void showsTheRouteItsStartChoicesAndOwnPosition() {
        RouteConfigurationActivity activity = open("{\"routename\":\"Utrecht - Bunnik - Zeist\",\"latlng\":["
                + "{\"lat\":52.0907,\"lng\":5.1214},{\"lat\":52.0672,\"lng\":5.1969},{\"lat\":52.0894,\"lng\":5.2325}]}");
        assertEquals("Utrecht - Bunnik - Zeist", ((TextView) activity.findViewById(R.id.conf_routeName)).getText().toString());

        MapboxMap map = Host.map(activity, R.id.mapView);
        Host.waitFor(() -> map.getPolylines().size() == 1);
        List<LatLng> line = map.getPolylines().get(0).getPoints();
        assertEquals(52.0907, line.get(0).getLatitude(), 1e-5);
        assertEquals(5.1214, line.get(0).getLongitude(), 1e-5);
        // The middle point may sit anywhere in the line, so this check holds however many points
        // the drawn line has between its two ends. Only the first and last points are tied to
        // fixed positions.
        assertTrue(line.stream().anyMatch(p -> Math.abs(p.getLatitude() - 52.0672) < 1e-5 && Math.abs(p.getLongitude() - 5.1969) < 1e-5));
        assertEquals(52.0894, line.get(line.size() - 1).getLatitude(), 1e-5);
        assertEquals(5.2325, line.get(line.size() - 1).getLongitude(), 1e-5);

        Spinner start = activity.findViewById(R.id.conf_start_spinner);
        Host.waitFor(() -> start.getAdapter() != null);
        // Four choices are expected. Only the first and the last are checked by their text; the
        // two between them are not asserted.
        assertEquals(4, start.getAdapter().getCount());
        assertEquals("Start of the route", start.getAdapter().getItem(0));
        assertEquals("Choose a point on the route", start.getAdapter().getItem(3));

        Host.fix(52.08, 5.15, 8);
        // The own position is compared with a far tighter tolerance than the polyline points, so
        // the fix's coordinates must reach the map unchanged.
        assertEquals(52.08, map.getMyLocation().getLatitude(), 1e-9);
        assertEquals(5.15, map.getMyLocation().getLongitude(), 1e-9);
    }

    @Test
    public void showsTheRoutersErrorAndNoRoute() {
        // A single location is too few for a route. The test expects the router's message as a
        // toast, an empty map and a start spinner that never gets an adapter.
        RouteConfigurationActivity activity = open("{\"routename\":\"One point\",\"latlng\":[{\"lat\":52.0907,\"lng\":5.1214}]}");
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Insufficient number of locations provided", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.map(activity, R.id.mapView).getPolylines().isEmpty());
        assertNull(((Spinner) activity.findViewById(R.id.conf_start_spinner)).getAdapter());
    }

    /**
     * The route JSON travels under the "route" extra; setup() takes the activity through create,
     * start and resume before it is returned.
     */
    private static RouteConfigurationActivity open(String route) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteConfigurationActivity.class);
        intent.putExtra("route", route);
        return Robolectric.buildActivity(RouteConfigurationActivity.class, intent).setup().get();
    }
}
