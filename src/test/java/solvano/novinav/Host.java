package solvano.novinav;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapzen.valhalla.HttpHandler;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import solvano.novinav.activities.MainActivity;
import solvano.novinav.activities.MenuActivity;
import solvano.novinav.helpers.database.SQLDatabaseHandler;
import solvano.novinav.helpers.database.SessionManager;
import solvano.novinav.helpers.route.DistanceCalculator;
import solvano.novinav.helpers.notifications.NotificationConnections;
import solvano.novinav.helpers.url.URLConfig;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run: starts the stub server with the sample data, points every address of
 * the app at it, and turns Robolectric's main looper while the app waits for answers.
 */
public final class Host {

    public static final File SAMPLE_DATA = new File("stubs/stubserver/sample-data.json");

    /** Places of the sample data's online route: the rider's home in Utrecht, Bunnik and Zeist. */
    public static final double[] HOME = {52.0907, 5.1214};
    public static final double[] BUNNIK = {52.0672, 5.1969};
    public static final double[] ZEIST = {52.0894, 5.2325};

    /** The test route's turn T, 2 km east of HOME, and its end D, 2 km north of T; metres per degree there. */
    public static final double[] T = {52.0907, 5.1507};
    public static final double[] D = {52.1087, 5.1507};
    public static final double M_PER_DEG_LAT = 111195;
    public static final double M_PER_DEG_LON = 68320;

    private Host() {
    }

    /**
     * Sets the device up as a phone (frames drawn only as time passes, external storage mounted),
     * starts the stub server and points the app at it; callers stop it when done.
     */
    public static StubServer start() throws Exception {
        ShadowChoreographer.setPaused(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StubServer server = StubServer.start(0, SAMPLE_DATA);
        pointAt(URLConfig.class, server.url());
        pointAt(NotificationConnections.class, server.url());
        HttpHandler.endpoint = server.url() + "/";
        return server;
    }

    /** For test classes: the host set up and the stub server running around each test. */
    public static final class Server extends ExternalResource {
        private StubServer server;

        @Override
        protected void before() throws Exception {
            server = start();
        }

        @Override
        protected void after() {
            server.stop();
        }

        public String url() {
            return server.url();
        }
    }

    /** Replaces scheme and host of each static address, keeping path and query. */
    private static void pointAt(Class<?> addresses, String base) throws Exception {
        for (Field field : addresses.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                URI uri = new URI((String) field.get(null));
                String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
                field.set(null, base + uri.getRawPath() + query);
            }
        }
    }

    /** Grants location access, opens the main screen and waits for its map. */
    public static MainActivity openMain() {
        ShadowChoreographer.setPaused(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return Robolectric.setupActivity(MainActivity.class);
    }

    /** The map that the activity's map view hands over. */
    public static MapboxMap map(Activity activity, int mapViewId) {
        MapboxMap[] map = new MapboxMap[1];
        ((MapView) activity.findViewById(mapViewId)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    /** Plays the device's GPS: one fix at the given place and speed (m/s). */
    public static Location fix(double latitude, double longitude, float speed) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setSpeed(speed);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        waitFor(() -> true);
        return fix;
    }

    /** Logs a user of the sample data in the way LoginActivity stores one. */
    public static void logIn(String name, String email, String uniqueId, String id) {
        Context context = RuntimeEnvironment.getApplication();
        new SQLDatabaseHandler(context).addUser(name, email, uniqueId, "2017-05-02 10:00:00", "Netherlands",
                "Utrecht", "Honda CB500F", id, "", "2017-05-02 10:00:00");
        new SessionManager(context).setLogin(true);
    }

    /** Whether the view shows a picture whose middle is red (the pictures the tests upload). */
    public static boolean showsRed(ImageView view) {
        Drawable drawable = view.getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return false;
        }
        Bitmap shown = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, shown.getWidth(), shown.getHeight());
        drawable.draw(new Canvas(shown));
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        return Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60;
    }

    /** Runs the main looper until done holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Taps the main screen's menu button and opens the menu it starts (request 1003). */
    public static MenuActivity openMenu(MainActivity main) {
        main.findViewById(R.id.btnShowMenu).performClick();
        return next(MenuActivity.class);
    }

    /** Opens the screen the app started last, as Android would; fails if it is another one. */
    public static <T extends Activity> T next(Class<T> screen) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Hands the result a finished screen set back to the screen that started it for a result, which
     * comes to the front again: as on Android, it is paused while covered, gets the result, then
     * resumes.
     */
    public static void returnResult(Activity caller, Activity finished) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(caller);
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        instrumentation.callActivityOnResume(caller);
        waitFor(() -> true);
    }

    /** Taps the search button and plays the place picker returning the place at lat, lng. */
    public static void pickPlace(MainActivity main, String name, double lat, double lng) {
        main.findViewById(R.id.btnSearchPlace).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        Intent place = new Intent().putExtra("id", name).putExtra("name", name).putExtra("address", name)
                .putExtra("lat", lat).putExtra("lng", lng);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, place);
        waitFor(() -> true);
    }

    /** The points of the line drawn last on the map; empty when there is none. */
    public static List<LatLng> line(MapboxMap map) {
        List<Polyline> lines = map.getPolylines();
        return lines.isEmpty() ? new ArrayList<>() : lines.get(lines.size() - 1).getPoints();
    }

    /** Metres from lat, lng to the nearest point of the line; infinite for an empty line. */
    public static double metresTo(List<LatLng> line, double lat, double lng) {
        double nearest = Double.POSITIVE_INFINITY;
        for (LatLng point : line) {
            nearest = Math.min(nearest, new DistanceCalculator().distanceBetweenPointsInM(
                    lat, lng, point.getLatitude(), point.getLongitude()));
        }
        return nearest;
    }
}
