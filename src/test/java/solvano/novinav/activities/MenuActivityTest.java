/*
 * Opens the menu from a main screen through Host and checks which login buttons and profile
 * picture it shows, which screen each button starts and which result code it finishes with. A
 * Host.Server rule runs a stub web server. The profile-picture test uploads to that server before
 * the menu loads the picture from it. The waypoint test builds a two-stop route on the main
 * screen, hands the menu's result back to it and checks the rebuilt route line.
 */
package solvano.novinav.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.junit.Rule;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import solvano.novinav.Host;
import solvano.novinav.R;
import solvano.novinav.helpers.database.SQLDatabaseHandler;
import solvano.novinav.helpers.database.SessionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The menu's state and plain actions, and logging out. */
@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    /**
     * As a JUnit rule, the stub server is set up before each test and taken down after it.
     */
    @Rule
    public final Host.Server server = new Host.Server();

    @Test
    public void showsLoginOrLogoutByTheSessionAndExitsWithoutAnAction() {
        MainActivity main = Host.openMain();
        MenuActivity menu = Host.openMenu(main);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.btnMenuLogin).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.btnMenuLogout).getVisibility());
        ImageButton picture = menu.findViewById(R.id.menuProfilePicture);
        // With nobody logged in, the button shows the blank profile image, identified by the
        // resource the drawable was created from.
        assertEquals(R.drawable.com_facebook_profile_picture_blank_square,
                shadowOf(picture.getDrawable()).getCreatedFromResId());
        picture.performClick();
        Host.next(LoginActivity.class);
        // Starting the login screen also closes the menu.
        assertTrue(menu.isFinishing());

        Host.logIn("Anna Rider", "anna@example.com", "59f1a2b3c4d5e", "1");
        // After logging in, a freshly opened menu must show the logout button instead of the login
        // button.
        menu = Host.openMenu(main);
        assertEquals(View.GONE, menu.findViewById(R.id.btnMenuLogin).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.btnMenuLogout).getVisibility());
        menu.findViewById(R.id.menuProfilePicture).performClick();
        Host.next(ViewMyAccountActivity.class);

        menu = Host.openMenu(main);
        // Exit finishes the menu with RESULT_CANCELED rather than with an action code.
        menu.findViewById(R.id.btnMenuExit).performClick();
        assertTrue(menu.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(menu).getResultCode());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsTheUsersProfilePicture() throws Exception {
        Host.logIn("Anna Rider", "anna@example.com", "59f1a2b3c4d5e", "1");
        // The picture address is stored in the local user row before the menu opens, so the menu
        // finds it there.
        new SQLDatabaseHandler(RuntimeEnvironment.getApplication()).updateProfilePicture("1", uploadRedPicture());

        ImageButton picture = Host.openMenu(Host.openMain()).findViewById(R.id.menuProfilePicture);

        // The picture loads in the background, so the test waits until the button shows red.
        Host.waitFor(() -> Host.showsRed(picture));
    }

    @Test
    public void logsOut() {
        Host.logIn("Anna Rider", "anna@example.com", "59f1a2b3c4d5e", "1");
        MenuActivity menu = Host.openMenu(Host.openMain());

        // Logging out must clear both the session and the stored user row, and swap the buttons on
        // the menu that is already open.
        menu.findViewById(R.id.btnMenuLogout).performClick();

        assertFalse(new SessionManager(RuntimeEnvironment.getApplication()).isLoggedIn());
        assertTrue(new SQLDatabaseHandler(RuntimeEnvironment.getApplication()).getUserDetails().isEmpty());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.btnMenuLogin).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.btnMenuLogout).getVisibility());
    }

    @Test
    public void skipsTheNextWaypoint() {
        MainActivity main = Host.openMain();
        MapboxMap map = Host.map(main, R.id.mapView);
        // The route starts at HOME. Bunnik is added first and Zeist second, and each step waits
        // until the route line passes within a metre of the new stop.
        Host.fix(Host.HOME[0], Host.HOME[1], 0);
        Host.pickPlace(main, "Bunnik", Host.BUNNIK[0], Host.BUNNIK[1]);
        Host.waitFor(() -> Host.metresTo(Host.line(map), Host.BUNNIK[0], Host.BUNNIK[1]) < 1);
        Host.pickPlace(main, "Zeist", Host.ZEIST[0], Host.ZEIST[1]);
        Host.waitFor(() -> Host.metresTo(Host.line(map), Host.ZEIST[0], Host.ZEIST[1]) < 1);

        MenuActivity menu = Host.openMenu(main);
        menu.findViewById(R.id.btnMenuSkipWaypoint).performClick();
        assertTrue(menu.isFinishing());
        assertEquals(StaticCodes.RESULT_SKIP_WAYPOINT, shadowOf(menu).getResultCode());
        // The skip result is handed to the main screen, as happens when the menu finishes.
        Host.returnResult(main, menu);

        // The new route goes from here straight on to Zeist, no longer through Bunnik.
        Host.waitFor(() -> Host.metresTo(Host.line(map), Host.BUNNIK[0], Host.BUNNIK[1]) > 1000);
        List<LatLng> line = Host.line(map);
        // The rebuilt line must still start at HOME and end at Zeist, each to within a metre.
        assertEquals(0, Host.metresTo(List.of(line.get(0)), Host.HOME[0], Host.HOME[1]), 1);
        assertEquals(0, Host.metresTo(List.of(line.get(line.size() - 1)), Host.ZEIST[0], Host.ZEIST[1]), 1);
    }

    /** Uploads a red 60x60 JPEG as Anna's picture to the stub server; returns its address. */
    private String uploadRedPicture() throws Exception {
        Bitmap red = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        // The Base64 text is URL-encoded because it may hold '+', '/' and '=', which a form body
        // would otherwise misread.
        String form = "user_unique_id=59f1a2b3c4d5e&image="
                + URLEncoder.encode(Base64.getEncoder().encodeToString(jpeg.toByteArray()), "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "/android_login_api/saveImage.php").openConnection();
        // setDoOutput makes HttpURLConnection send a body, which turns the request into a POST.
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream answer = connection.getInputStream()) {
            // The stub server answers with JSON whose picture_url field is the address of the
            // stored image.
            return new JSONObject(new String(answer.readAllBytes(), StandardCharsets.UTF_8)).getString("picture_url");
        }
    }

    @Test
    public void staysOpenWhenAScreenItStartedReturnsNoChoice() {
        MenuActivity menu = Host.openMenu(Host.openMain());

        // Each of the three buttons starts a screen that comes back without a choice, and the menu
        // must stay open after all of them.
        menu.findViewById(R.id.btnMenuRoutes).performClick();
        RoutesActivity routes = Host.next(RoutesActivity.class);
        routes.findViewById(R.id.btnRoutesCancel).performClick();
        // The routes screen is cancelled through its own button, while the GPX and fuel screens
        // are answered directly with RESULT_CANCELED and no data.
        Host.returnResult(menu, routes);
        menu.findViewById(R.id.btnLoadGpx).performClick();
        shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        menu.findViewById(R.id.btnFuel).performClick();
        shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivity(), Activity.RESULT_CANCELED, null);

        assertFalse(menu.isFinishing());
    }
}
