/*
 * Each test logs the sample user in before opening the main screen, while the Host.Server rule has
 * a stub server running. The settings-on test plays fixes through rideTo, polls the stub server
 * directly until it holds the position, then waits for the map marker whose snippet is the user's
 * unique id to reach it. The settings-off test plays the same pair of fixes with pauses in between
 * and checks that the server holds nothing for that id and that no such marker exists.
 */
package solvano.novinav.activities;

import android.content.Context;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import solvano.novinav.Host;
import solvano.novinav.R;
import solvano.novinav.helpers.preferences.PreferenceHandler;
import solvano.novinav.helpers.url.URLConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * With the friends'-locations setting on, the own position is sent to the server and the
 * position fetched back is shown as a marker.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsLocationTest {

    /**
     * The sample user's unique id, which serves both as the server's key and as the snippet of
     * that user's marker.
     */
    private static final String ANNA = "59f1a2b3c4d5e";

    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final Host.Server server = new Host.Server();

    @Before
    public void setUp() throws Exception {
        // Writes the user and the session flag directly, so no login screen is needed.
        Host.logIn("Anna Rider", "anna@example.com", ANNA, "1");
    }

    @Test
    public void withTheSettingOnEachFixIsSentAndTheFetchedPositionIsShownAsAMarker() throws Exception {
        // The setting is saved before the main screen opens.
        new PreferenceHandler().saveShowFriendsLocationPref(context, PreferenceHandler.PR_ENABLED);
        MapboxMap map = Host.map(Host.openMain(), R.id.mapView);

        rideTo(52.0907, 5.1214);
        Host.waitFor(() -> marker(map) != null);
        assertEquals(52.0907, marker(map).getPosition().getLatitude(), 1e-9);
        assertEquals(5.1214, marker(map).getPosition().getLongitude(), 1e-9);

        rideTo(52.0950, 5.1300);
        // A marker already exists from the first position, so waiting for one that is not null
        // would pass at once; the wait is on the new latitude instead.
        Host.waitFor(() -> Math.abs(marker(map).getPosition().getLatitude() - 52.0950) < 1e-9);
        assertEquals(5.1300, marker(map).getPosition().getLongitude(), 1e-9);
    }

    @Test
    public void withTheSettingOffNothingIsSent() throws Exception {
        MapboxMap map = Host.map(Host.openMain(), R.id.mapView);

        // Two fixes at one place with pauses in between, like rideTo, give any send and fetch the
        // time to happen.
        Host.fix(52.0907, 5.1214, 5);
        settle();
        Host.fix(52.0907, 5.1214, 5);
        settle();
        // Null means the stub server answered with an error for this id, that is, it stores no
        // position.
        assertNull(serverLocation());
        assertNull(marker(map));
    }

    /**
     * Two fixes at one place: the first is sent (its own fetch may still find the last place), the
     * second fetches it back.
     */
    private void rideTo(double lat, double lon) throws Exception {
        // The first fix is sent, and the wait below ends only when the server holds exactly these
        // coordinates.
        Host.fix(lat, lon, 5);
        Host.waitFor(() -> {
            JSONObject location = serverLocation();
            // optDouble gives NaN for a missing key, and NaN equals nothing, so the wait goes on.
            return location != null && location.optDouble("lat") == lat && location.optDouble("lon") == lon;
        });
        // The requests started by the first fix come back before the second fix triggers a fetch
        // of the stored place.
        settle();
        Host.fix(lat, lon, 5);
    }

    /** Lets the app's requests in flight come back. */
    private static void settle() {
        // About 500 ms of wall time, with the looper turned every 20 ms until then.
        long end = System.currentTimeMillis() + 500;
        Host.waitFor(() -> System.currentTimeMillis() >= end);
    }

    private static Marker marker(MapboxMap map) {
        for (Marker marker : map.getMarkers()) {
            // Markers are matched by snippet, not by title.
            if (ANNA.equals(marker.getSnippet())) {
                return marker;
            }
        }
        return null;
    }

    /** The position the stub server holds for Anna, asked the way the app asks, or null. */
    private static JSONObject serverLocation() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(URLConfig.URL_GET_USER_LOCATION).openConnection();
            // Writing a body makes HttpURLConnection send a POST, with the form-encoded id as the
            // only field.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(("unique_id=" + ANNA).getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                // The location comes as a JSON string inside the answer and is parsed a second
                // time.
                return answer.getBoolean("error") ? null : new JSONObject(answer.getString("location"));
            }
        } catch (IOException | org.json.JSONException e) {
            // Any I/O or parse problem fails the test instead of returning null, which would read
            // as "nothing stored".
            throw new AssertionError(e);
        }
    }
}
