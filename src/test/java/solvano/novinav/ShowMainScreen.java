/*
 * Starts the host and its stub server before creating the activity, so the app's addresses already
 * point at the server when the screen asks for data. It then plays one GPS fix, turns the main
 * looper until the map is handed over, prints the map state and every visible text, and renders
 * the window into a PNG. The test makes no assertions: it fails only if a step throws or a wait
 * times out.
 */
package solvano.novinav;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import solvano.novinav.activities.MainActivity;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app's main screen under Robolectric against the stub server with the sample
 * data, as a rider near Utrecht who granted location access, prints what the screen shows and
 * writes target/main-screen.png. Run by the README's start command; not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class ShowMainScreen {

    @Test
    public void show() throws Exception {
        StubServer server = Host.start();
        System.out.println("Stub server: " + server.url());
        // Granted before the activity is created, so the screen starts with location access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.0907);
        fix.setLongitude(5.1214);
        // This fix has no speed or time set, unlike the fixes Host.fix makes.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // A condition that is already true turns the looper once for 20 ms, which delivers the
        // fix.
        Host.waitFor(() -> true);

        MapboxMap[] map = new MapboxMap[1];
        MapView mapView = activity.findViewById(R.id.mapView);
        mapView.getMapAsync(m -> map[0] = m);
        // Fails after ten seconds if the map is never handed over.
        Host.waitFor(() -> map[0] != null);
        System.out.println("Map: " + map[0].getStyleUrl() + ", camera " + map[0].getCameraPosition()
                + ", own position " + map[0].getMyLocation());
        System.out.println("Screen:");
        print(activity.getWindow().getDecorView());

        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because createBitmap rejects a width or height
        // of 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory is missing.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + png.getAbsolutePath());
        server.stop();
    }

    /**
     * Walks the view tree depth first and skips a view that is not visible together with
     * everything below it; TextViews print their text, other views their content description.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (text != null && text.length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
