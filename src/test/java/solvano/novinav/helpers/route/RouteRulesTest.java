/*
 * Tests the routing rules on one route, fetched before each test from the stub server behind
 * Host.Server. The route's distance and time, the snapper, and the remaining-waypoint search are
 * each checked with riders placed a given number of metres from S, T or D.
 */
package solvano.novinav.helpers.route;

import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;
import com.mapzen.model.ValhallaLocation;
import com.mapzen.valhalla.HttpHandler;
import com.mapzen.valhalla.Route;
import com.mapzen.valhalla.RouteCallback;
import com.mapzen.valhalla.ValhallaRouter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import solvano.novinav.Host;
import solvano.novinav.helpers.MyDistanceFormatter;
import solvano.novinav.helpers.TimeFormatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static solvano.novinav.Host.D;
import static solvano.novinav.Host.M_PER_DEG_LAT;
import static solvano.novinav.Host.M_PER_DEG_LON;
import static solvano.novinav.Host.T;

/**
 * The rules the main screen's routing rests on, on a route from S through T (2 km east)
 * to D (2 km north of T) as the stub server draws it.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteRulesTest {

    /**
     * Start of the route, as latitude and longitude in degrees.
     */
    private static final double[] S = {52.0907, 5.1214};

    @Rule
    public final Host.Server server = new Host.Server();
    private Route route;

    @Before
    public void setUp() throws Exception {
        // Runs AsyncTask work on the calling thread, so the snapper, handler and router finish
        // while Host.waitFor polls.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A fresh route for each test, because snapToRoute changes the route's state.
        route = fetch(S, T, D);
    }

    @Test
    public void routeLayoutFormatsDistanceAndTime() {
        assertEquals("1000 m", MyDistanceFormatter.formatDistanceToKM(1000));
        // 1000 m is still shown in metres, and 1001 m already switches to km.
        assertEquals("1 km", MyDistanceFormatter.formatDistanceToKM(1001));
        assertEquals("12.3 km", MyDistanceFormatter.formatDistanceToKM(12340));
        assertEquals("59 min", TimeFormatter.getFormattedTime(3599));
        assertEquals("1 h 0 min", TimeFormatter.getFormattedTime(3600));
        assertEquals("2 h 5 min", TimeFormatter.getFormattedTime(7500));
    }

    @Test
    public void routeDistancesFollowTheSnappedRider() {
        // Two legs of 2 km each give about 4003 m in all.
        assertEquals(4003, route.getTotalDistance(), 2);
        assertEquals(288, route.getTotalTime(), 1);

        // A rider 500 m east of S has about 1500 m left to the turn at T and 3500 m to D.
        route.snapToRoute(at(S[0], S[1] + 500 / M_PER_DEG_LON));
        assertEquals(1502, route.getDistanceToNextInstruction(), 2);
        assertEquals(3503, route.getRemainingDistanceToDestination(), 2);

        // Past the turn the destination is next.
        route.snapToRoute(at(T[0] + 20 / M_PER_DEG_LAT, T[1]));
        // At 500 m north of T, about 1500 m of the 2 km second leg is left.
        route.snapToRoute(at(T[0] + 500 / M_PER_DEG_LAT, T[1]));
        assertEquals(4, route.getNextInstruction().getIntegerInstruction());
        assertEquals(1502, route.getDistanceToNextInstruction(), 2);
        // The next instruction is the arrival itself, so both distances agree.
        assertEquals(1502, route.getRemainingDistanceToDestination(), 2);
    }

    @Test
    public void remainingWaypointsAreThoseAheadOfTheRider() {
        // A rider 300 m south of the first leg still has both T and D ahead.
        assertPoints(remaining(S[0] - 300 / M_PER_DEG_LAT, S[1] + 500 / M_PER_DEG_LON), T, D);
        assertPoints(remaining(T[0] + 500 / M_PER_DEG_LAT, T[1] + 300 / M_PER_DEG_LON), D);
        // A rider 500 m beyond D has no waypoints left, so the list is empty.
        assertPoints(remaining(D[0] + 500 / M_PER_DEG_LAT, D[1]));
    }

    @Test
    public void snapperFindsThePartOfTheRouteOrFails() {
        // A rider 10 m off the first leg snaps to instruction 0, 10 m off the second leg to 1, and
        // 20 m past D to 2.
        assertEquals(Integer.valueOf(0), snap(S[0] + 10 / M_PER_DEG_LAT, S[1] + 500 / M_PER_DEG_LON));
        assertEquals(Integer.valueOf(1), snap(T[0] + 500 / M_PER_DEG_LAT, T[1] + 10 / M_PER_DEG_LON));
        assertEquals(Integer.valueOf(2), snap(D[0] + 20 / M_PER_DEG_LAT, D[1]));
        // A rider 1000 m north and 600 m east of T is too far from any leg, so the snapper fails.
        assertNull(snap(T[0] + 1000 / M_PER_DEG_LAT, T[1] + 600 / M_PER_DEG_LON));
    }

    /** The snapper's outcome for a rider here: the instruction index found, or null on failure. */
    private Integer snap(double lat, double lon) {
        // A one-slot array lets the listener set the result. The "failure" string fills the slot
        // too, so that waitFor stops on either outcome.
        Object[] outcome = new Object[1];
        LocationSnapper snapper = new LocationSnapper();
        snapper.setLocation(fix(lat, lon));
        snapper.setRoute(route);
        snapper.setLocationSnapperFinishedListener(new LocationSnapper.onLocationSnapperFinishedListener() {
            @Override
            public void succes(Integer snappedInt) {
                outcome[0] = snappedInt;
            }

            @Override
            public void failure() {
                outcome[0] = "failure";
            }
        });
        snapper.start();
        Host.waitFor(() -> outcome[0] != null);
        // Only an Integer counts as a snap; the failure marker becomes null.
        return outcome[0] instanceof Integer ? (Integer) outcome[0] : null;
    }

    private List<LatLng> remaining(double lat, double lon) {
        List<List<LatLng>> found = new ArrayList<>();
        RouteHandler handler = new RouteHandler();
        handler.setRemainingWaypointsFoundListener(found::add);
        handler.getRemainingWaypoints(route, fix(lat, lon));
        // Blocks until the listener has given one list.
        Host.waitFor(() -> !found.isEmpty());
        return found.get(0);
    }

    private static void assertPoints(List<LatLng> points, double[]... expected) {
        // Sizes must match first, so a missing or extra waypoint fails here and not as an index
        // error.
        assertEquals(expected.length, points.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], points.get(i).latitude, 1e-6);
            assertEquals(expected[i][1], points.get(i).longitude, 1e-6);
        }
    }

    /** The route the app's router gets from the stub server through these points. */
    private static Route fetch(double[]... points) {
        Route[] fetched = new Route[1];
        ValhallaRouter router = new ValhallaRouter();
        router.setHttpHandler(new HttpHandler());
        router.setCallback(new RouteCallback() {
            @Override
            public void success(Route route) {
                fetched[0] = route;
            }

            @Override
            public void failure(int statusCode, String message) {
                // A failed fetch fails the test at once, instead of leaving waitFor polling for a
                // route.
                throw new AssertionError(message);
            }
        });
        for (double[] point : points) {
            // Every point, the first and last included, is sent as a "through" location, in the
            // order given.
            router.setLocationWithType(point, "through");
        }
        router.fetch();
        Host.waitFor(() -> fetched[0] != null);
        return fetched[0];
    }

    private static Location fix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        return fix;
    }

    private static ValhallaLocation at(double lat, double lon) {
        ValhallaLocation location = new ValhallaLocation();
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }
}
