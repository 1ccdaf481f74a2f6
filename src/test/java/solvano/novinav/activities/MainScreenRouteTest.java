/*
 * Exercises the main screen's routing from a fixed first fix in Utrecht, using the places T and D
 * from Host. pick simulates a place search by answering the place picker's request with a result
 * intent, then waits for the first polyline to end at the place. startRideThroughT builds a route
 * with two legs and starts riding. ride then feeds GPS fixes one at a time and records what each
 * new speech engine says. setUp makes AsyncTasks run at once, so the screen's texts can be read
 * right after each fix. Positions are given in metres and turned into degrees with Host's
 * metres-per-degree constants.
 */
package solvano.novinav.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapzen.valhalla.Route;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import solvano.novinav.Host;
import solvano.novinav.R;
import solvano.novinav.helpers.preferences.PreferenceHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solvano.novinav.Host.D;
import static solvano.novinav.Host.M_PER_DEG_LAT;
import static solvano.novinav.Host.M_PER_DEG_LON;
import static solvano.novinav.Host.T;

/**
 * Routes on the main screen: find a place and preview the route, ride it, leave it, save it,
 * and go back. The rider starts in Utrecht; T lies 2 km east of the start, D 2 km north of T.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenRouteTest {

    private static final double START_LAT = 52.0907;
    private static final double START_LON = 5.1214;

    @Rule
    public final Host.Server server = new Host.Server();
    private MainActivity activity;
    private MapboxMap map;
    /**
     * The speech engine last seen by ride or initSpeech; a different instance after a fix means
     * the app has made a new one.
     */
    private TextToSpeech lastEngine;
    /**
     * One phrase per new speech engine, in the order the fixes caused them.
     */
    private final List<String> spoken = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // English is marked available in the shadow engine, so the app can set English on it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        // The app's AsyncTasks run at once, so that each fix has been dealt with when it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Host.openMain();
        map = Host.map(activity, R.id.mapView);
        // This fix, at the start with speed 0, is the origin of every route the tests pick.
        Host.fix(START_LAT, START_LON, 0);
    }

    @Test
    public void findAPlaceShowsTheRouteToIt() {
        pick("Utrecht Science Park", D);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.routeLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layBottomButtonLayout).getVisibility());
        // 2.83 km straight to D at 50 km/h.
        assertEquals("2.8 km", text(R.id.txtDistance));
        assertEquals("3 min", text(R.id.txtTotalTime));

        List<Marker> markers = map.getMarkers();
        // Two markers: the origin first, then the destination.
        assertEquals(2, markers.size());
        assertAt(START_LAT, START_LON, markers.get(0).getPosition());
        assertAt(D[0], D[1], markers.get(1).getPosition());
        Polyline line = map.getPolylines().get(0);
        assertEquals(Color.parseColor("#1ac6ff"), line.getColor());
        assertAt(START_LAT, START_LON, line.getPoints().get(0));
        assertAt(D[0], D[1], line.getPoints().get(line.getPoints().size() - 1));
    }

    @Test
    public void ridingShowsAndSpeaksTheInstructionsUpToArrival() {
        startRideThroughT();

        // 982 m east leaves 1018 m to T, shown as "1 km", and 1018 + 2000 m to D, shown as "3 km";
        // 15 m/s shows as 54 km/h.
        ride(east(982), 15);
        assertEquals("Turn left.", text(R.id.txtInstruction));
        assertEquals("1 km", text(R.id.txtInstructionDistance));
        assertEquals("3 km", text(R.id.txtRouteInfo));
        assertEquals("54 km/h", text(R.id.txtSpeed));
        // Fixes further east reach the turn at T, and the fixes after that go north of T along the
        // second leg.
        ride(east(1500), 15);
        ride(east(1970), 15);
        ride(north(20), 10);
        ride(north(500), 10);
        // At 500 m north of T, 1500 m are left to D, and the instruction is already the arrival.
        assertEquals("You have arrived at your destination.", text(R.id.txtInstruction));
        assertEquals("1.5 km", text(R.id.txtInstructionDistance));
        assertEquals("1.5 km", text(R.id.txtRouteInfo));
        ride(north(980), 10);
        ride(north(1520), 10);
        ride(north(1980), 5);
        assertEquals("You have arrived at your destination.", text(R.id.txtInstruction));
        // 5 m/s shows as 18 km/h.
        assertEquals("18 km/h", text(R.id.txtSpeed));

        // Each maneuver is heard three times, at 1 km, at 500 m and on reaching it.
        assertEquals(Arrays.asList(
                "In 1 kilometer, Turn left.",
                "In 500 meters, Turn left.",
                "Turn left.",
                "In 1 kilometer, You have arrived at your destination.",
                "In 500 meters, You have arrived at your destination.",
                "You have arrived at your destination."), spoken);
    }

    @Test
    public void offTheRouteTheRideComesBackOrIsRoutedAnew() {
        startRideThroughT();
        // First an on-route fix, 300 m along the first stretch.
        ride(east(300), 10);

        // Far off, beside the first stretch.
        ride(new double[]{START_LAT - 500 / M_PER_DEG_LAT, START_LON + 1000 / M_PER_DEG_LON}, 10);
        // That fix was 500 m south of the first stretch, 1000 m east of the start; off the route,
        // both distances show "n/a".
        assertEquals("n/a", text(R.id.txtInstructionDistance));
        assertEquals(activity.getString(R.string.route_info_off_route), text(R.id.txtInstruction));
        assertEquals("n/a", text(R.id.txtRouteInfo));

        // Back on the second stretch: the snapper finds it, the next fix is on the route again.
        ride(north(500), 10);
        ride(north(600), 10);
        assertEquals("You have arrived at your destination.", text(R.id.txtInstruction));
        // At 600 m north of T, 1400 m are left to D: "1.4 km".
        assertEquals("1.4 km", text(R.id.txtRouteInfo));

        // Off beside the second stretch twice: a new route from here to the one waypoint left, D.
        double[] off = {T[0] + 1000 / M_PER_DEG_LAT, T[1] + 600 / M_PER_DEG_LON};
        // The same off position, 1000 m north of T and 600 m east of the second stretch, is sent
        // twice.
        ride(off, 10);
        ride(off, 10);
        // The wait ends once the first polyline begins within 1e-5 degrees of the off position,
        // meaning the new route has been drawn.
        Host.waitFor(() -> !map.getPolylines().isEmpty() && near(off, map.getPolylines().get(0).getPoints().get(0)));
        List<LatLng> line = map.getPolylines().get(0).getPoints();
        assertAt(D[0], D[1], line.get(line.size() - 1));
        for (LatLng point : line) {
            // Every point stays more than 900 m north of T, so the new route never runs south as
            // far as T.
            assertTrue("the new route goes back through T", point.getLatitude() > T[0] + 900 / M_PER_DEG_LAT);
        }
    }

    @Test
    public void withReroutingOffTheRiderIsNotRoutedAnew() {
        // The setting is saved before the ride starts, with the activity as context.
        new PreferenceHandler().saveReroutingPref(activity, PreferenceHandler.PR_DISABLED);
        startRideThroughT();
        double[] off = {T[0] + 1000 / M_PER_DEG_LAT, T[1] + 600 / M_PER_DEG_LON};
        // The off position is sent three times, once more than in the rerouting test above.
        ride(off, 10);
        ride(off, 10);
        ride(off, 10);
        // Polls for one second of wall-clock time, giving any new route time to be drawn before
        // the check that none was.
        long end = System.currentTimeMillis() + 1000;
        Host.waitFor(() -> System.currentTimeMillis() > end);
        // The line still begins at the start, not at the off position.
        assertAt(START_LAT, START_LON, map.getPolylines().get(0).getPoints().get(0));
        assertEquals(activity.getString(R.string.route_info_off_route), text(R.id.txtInstruction));
    }

    @Test
    public void savingAPreviewedRouteWritesItUnderItsName() throws Exception {
        pick("Utrecht Science Park", D);

        activity.findViewById(R.id.btnSaveRoute).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Science Park");
        // The name typed into the dialog's text field is confirmed with the positive button.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One pass of waiting lets the save finish and its toast appear.
        Host.waitFor(() -> true);

        // The route is written as "<name>.json" under Novi/Routes in external storage.
        File file = new File(Environment.getExternalStorageDirectory(), "Novi/Routes/Science Park.json");
        assertTrue(file.exists());
        Route saved = new Route(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // 2831 m, within 1 m, is the same route the preview showed as "2.8 km".
        assertEquals(2831, saved.getTotalDistance(), 1);
        assertEquals("Route saved!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backDropsThePreviewOrCancelsTheRideOnceConfirmed() {
        pick("Utrecht Science Park", D);
        // On a preview, back clears the route at once, with no dialog.
        activity.onBackPressed();
        assertTrue(map.getPolylines().isEmpty());
        assertTrue(map.getMarkers().isEmpty());
        assertEquals(View.GONE, activity.findViewById(R.id.routeLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layBottomButtonLayout).getVisibility());

        pick("Utrecht Science Park", D);
        initSpeech();
        activity.findViewById(R.id.btnStartRoute).performClick();
        // During a ride, back first asks for confirmation.
        activity.onBackPressed();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> true);
        assertTrue(map.getPolylines().isEmpty());
        assertEquals(View.GONE, activity.findViewById(R.id.topLayout).getVisibility());
        // After the cancel, a fix leaves the route info empty, so no ride is still running.
        ride(north(100), 10);
        assertEquals("", text(R.id.txtRouteInfo));
    }

    @Test
    public void backFromAPreviewAfterTheMenuLeavesNoRideBehind() {
        pick("Utrecht Science Park", D);
        MenuActivity menu = Host.openMenu(activity);
        // The menu closes without a choice, and its result is returned as it would be when the
        // rider leaves it.
        menu.finish();
        Host.returnResult(activity, menu);
        activity.onBackPressed();

        ride(north(100), 10);
        // The speed still updates from the fix: 10 m/s shows as 36 km/h.
        assertEquals("36 km/h", text(R.id.txtSpeed));
    }

    @Test
    public void eachNewSpeechEngineEndsTheOneBefore() {
        pick("Waypoint", T);
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        pick("Utrecht Science Park", D);
        // The second pick makes a new engine, and the one before it must be shut down by then.
        assertTrue(shadowOf(first).isShutdown());
    }

    /** Searches the place, returns it from the picker and waits for the route drawn to it. */
    private void pick(String name, double[] place) {
        activity.findViewById(R.id.btnSearchPlace).performClick();
        // The button must start the place picker for a result with
        // PLACE_AUTOCOMPLETE_REQUEST_CODE.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(StaticCodes.PLACE_AUTOCOMPLETE_REQUEST_CODE, picker.requestCode);
        // The place comes back as extras: an id and an address made from the name, plus the name
        // and the place's coordinates.
        Intent result = new Intent()
                .putExtra("id", "place-" + name)
                .putExtra("name", name)
                .putExtra("address", name + ", Utrecht")
                .putExtra("lat", place[0])
                .putExtra("lng", place[1]);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
        // The wait ends once the first polyline's last point is within 1e-5 degrees of the place.
        Host.waitFor(() -> !map.getPolylines().isEmpty() && near(place, last(map.getPolylines().get(0))));
    }

    /** Routes through T to D (two searches), then starts riding at the start. */
    private void startRideThroughT() {
        pick("Waypoint", T);
        pick("Utrecht Science Park", D);
        initSpeech();
        // Starting shows the top layout with the first instruction and the whole 4 km: 2 km to T
        // plus 2 km on to D.
        activity.findViewById(R.id.btnStartRoute).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.topLayout).getVisibility());
        assertEquals("Turn left.", text(R.id.txtInstruction));
        assertEquals("4 km", text(R.id.txtRouteInfo));
    }

    /** The device's speech engine finishes starting up; its onInit is the app's. */
    private void initSpeech() {
        lastEngine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The engine does not finish starting by itself here, so the app's own onInit is called
        // with SUCCESS.
        shadowOf(lastEngine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /** One GPS fix; records what a new speech engine says, the one before it being shut down. */
    private void ride(double[] position, float speed) {
        Host.fix(position[0], position[1], speed);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // A different instance from last time means the app made a new engine since the previous
        // fix; the old one must be shut down by then.
        if (engine != lastEngine) {
            assertTrue(lastEngine == null || shadowOf(lastEngine).isShutdown());
            lastEngine = engine;
            shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            // Only the new engine's last spoken text is recorded; a fix that makes no new engine
            // adds nothing.
            spoken.add(shadowOf(engine).getLastSpokenText());
        }
    }

    private static double[] east(double metres) {
        // Moves east along the start's latitude, with metres turned into degrees through
        // M_PER_DEG_LON.
        return new double[]{START_LAT, START_LON + metres / M_PER_DEG_LON};
    }

    private static double[] north(double metresFromT) {
        // Moves north of T along T's longitude, with metres turned into degrees through
        // M_PER_DEG_LAT.
        return new double[]{T[0] + metresFromT / M_PER_DEG_LAT, T[1]};
    }

    private static LatLng last(Polyline line) {
        return line.getPoints().get(line.getPoints().size() - 1);
    }

    private static boolean near(double[] place, LatLng point) {
        // 1e-5 degrees is about 1.1 m of latitude.
        return Math.abs(place[0] - point.getLatitude()) < 1e-5 && Math.abs(place[1] - point.getLongitude()) < 1e-5;
    }

    private static void assertAt(double lat, double lon, LatLng point) {
        // Uses the same 1e-5 degree tolerance as near.
        assertEquals(lat, point.getLatitude(), 1e-5);
        assertEquals(lon, point.getLongitude(), 1e-5);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
