/*
 * Exercises RoutesActivity through the real chain of screens: MainActivity opens MenuActivity,
 * which opens RoutesActivity, and each result is handed back one step at a time with
 * Host.returnResult. Local routes are made first by saveRoute, which previews a route from the
 * HOME fix to a place and stores it through the Save dialog. Online tests log a user in and switch
 * to the online tab with openOnlineRoutes, whose list comes from the Host.Server rule. Both tabs
 * use the same load and delete buttons and the same spinner; entries reads that spinner, choose
 * selects an entry by its text and confirm answers yes.
 */
package solvano.novinav.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import solvano.novinav.Host;
import solvano.novinav.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Routes saved on the device and online routes, loaded or deleted. */
@RunWith(RobolectricTestRunner.class)
public class RoutesActivityTest {

    @Rule
    public final Host.Server server = new Host.Server();

    @Test
    public void loadsARouteSavedOnTheDevice() {
        MainActivity main = Host.openMain();
        MapboxMap map = Host.map(main, R.id.mapView);
        Host.fix(Host.HOME[0], Host.HOME[1], 0);
        saveRoute(main, map, "To Bunnik", Host.BUNNIK);
        saveRoute(main, map, "To Zeist", Host.ZEIST);

        MenuActivity menu = Host.openMenu(main);
        RoutesActivity routes = openRoutes(menu);
        // The routes are compared as sets, because the spinner's order of saved routes is not part
        // of what is checked.
        assertEquals(Set.of("To Bunnik", "To Zeist"), new HashSet<>(entries(routes)));
        choose(routes, "To Bunnik");
        routes.findViewById(R.id.btnLoadOnlineRoute).performClick();
        // The result code is read on the menu, the middle screen, before the menu passes its own
        // result on to main. Loading a saved route must give RESULT_LOCAL_ROUTE.
        Host.returnResult(menu, routes);
        assertEquals(StaticCodes.RESULT_LOCAL_ROUTE, shadowOf(menu).getResultCode());
        Host.returnResult(main, menu);

        // The Zeist preview was drawn last. The wait lasts until Host.metresTo puts the drawn line
        // more than 1000 m from Zeist, which the Zeist line itself cannot meet.
        Host.waitFor(() -> Host.metresTo(Host.line(map), Host.ZEIST[0], Host.ZEIST[1]) > 1000);
        List<LatLng> line = Host.line(map);
        // The loaded line must end within 1 m of Bunnik, the place that "To Bunnik" was saved
        // with.
        assertEquals(0, Host.metresTo(List.of(line.get(line.size() - 1)), Host.BUNNIK[0], Host.BUNNIK[1]), 1);
    }

    @Test
    public void deletesARouteSavedOnTheDevice() {
        MainActivity main = Host.openMain();
        MapboxMap map = Host.map(main, R.id.mapView);
        Host.fix(Host.HOME[0], Host.HOME[1], 0);
        saveRoute(main, map, "To Bunnik", Host.BUNNIK);
        saveRoute(main, map, "To Zeist", Host.ZEIST);
        RoutesActivity routes = openRoutes(Host.openMenu(main));

        choose(routes, "To Bunnik");
        // The delete button's id carries "Online", but it also deletes from the local list.
        routes.findViewById(R.id.btnDeleteOnlineRoute).performClick();
        confirm();

        assertEquals("route deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("To Zeist"), entries(routes));
        // A saved route lives as a file named after the route, with ".json", under Novi/Routes in
        // external storage; deleting the route removes the file.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Novi/Routes/To Bunnik.json").exists());

        // "To Zeist" is now the only entry and stays selected, so a second delete empties the
        // list. The spinner then shows the placeholder "No local routes found" rather than
        // nothing.
        routes.findViewById(R.id.btnDeleteOnlineRoute).performClick();
        confirm();
        assertEquals(List.of("No local routes found"), entries(routes));
    }

    @Test
    public void listsARouteWhoseNameHasJsonInIt() {
        MainActivity main = Host.openMain();
        MapboxMap map = Host.map(main, R.id.mapView);
        Host.fix(Host.HOME[0], Host.HOME[1], 0);
        // The route name contains "json"; the listed entry must still show the whole name as
        // typed.
        saveRoute(main, map, "Bunnik json", Host.BUNNIK);

        assertEquals(List.of("Bunnik json"), entries(openRoutes(Host.openMenu(main))));
    }

    @Test
    public void loadsAnOnlineRouteOfTheUser() {
        // Anna's account on the stub server holds exactly one route, so the online list has a
        // single entry that is already selected.
        Host.logIn("Anna Rider", "anna@example.com", "59f1a2b3c4d5e", "1");
        MainActivity main = Host.openMain();
        MapboxMap map = Host.map(main, R.id.mapView);
        Host.fix(Host.HOME[0], Host.HOME[1], 0);
        MenuActivity menu = Host.openMenu(main);
        RoutesActivity routes = openOnlineRoutes(menu);
        assertEquals(List.of("Utrecht - Bunnik - Zeist"), entries(routes));

        routes.findViewById(R.id.btnLoadOnlineRoute).performClick();
        Host.returnResult(menu, routes);
        assertEquals(StaticCodes.RESULT_ONLINE_ROUTE, shadowOf(menu).getResultCode());
        Host.returnResult(main, menu);

        // The online route is expected to end at Zeist, start at HOME and pass within 1 m of
        // Bunnik on the way.
        Host.waitFor(() -> Host.metresTo(Host.line(map), Host.ZEIST[0], Host.ZEIST[1]) < 1);
        List<LatLng> line = Host.line(map);
        assertEquals(0, Host.metresTo(List.of(line.get(0)), Host.HOME[0], Host.HOME[1]), 1);
        assertEquals(0, Host.metresTo(line, Host.BUNNIK[0], Host.BUNNIK[1]), 1);
    }

    @Test
    public void deletesAnOnlineRouteOnTheServer() {
        Host.logIn("Anna Rider", "anna@example.com", "59f1a2b3c4d5e", "1");
        RoutesActivity routes = openOnlineRoutes(Host.openMenu(Host.openMain()));

        routes.findViewById(R.id.btnDeleteOnlineRoute).performClick();
        confirm();

        // The list reloads from the server, which has no route of hers left.
        Host.waitFor(() -> entries(routes).equals(List.of("No routes found")));
        // The emptied list shows the placeholder as its only entry, and the same text comes up as
        // a toast.
        assertEquals("No routes found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNoOnlineRoutesLoadAndDeleteLeaveTheScreenOpen() {
        // Ben has no online routes, so the spinner holds only the placeholder. Loading must not
        // finish the screen, and deleting must report that there is nothing to delete.
        Host.logIn("Ben Biker", "ben@example.com", "59f1a2b3c4d6f", "2");
        RoutesActivity routes = openOnlineRoutes(Host.openMenu(Host.openMain()));
        assertEquals(List.of("No routes found"), entries(routes));

        routes.findViewById(R.id.btnLoadOnlineRoute).performClick();
        assertFalse(routes.isFinishing());
        routes.findViewById(R.id.btnDeleteOnlineRoute).performClick();
        confirm();
        assertEquals("There is no route to delete", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlineTabAsksToLogIn() {
        RoutesActivity routes = openRoutes(Host.openMenu(Host.openMain()));

        // No user is logged in, so the online tab shows the log-in notice and hides the spinner
        // and the load button.
        routes.findViewById(R.id.btnOnlineRoutesTab).performClick();

        assertEquals(View.VISIBLE, routes.findViewById(R.id.txtNotLoggedIn).getVisibility());
        assertEquals(View.GONE, routes.findViewById(R.id.sprLoadOnlineRoutes).getVisibility());
        assertEquals(View.GONE, routes.findViewById(R.id.btnLoadOnlineRoute).getVisibility());
    }

    /** Previews a route from here to the place and saves it under name with the Save dialog. */
    private static void saveRoute(MainActivity main, MapboxMap map, String name, double[] place) {
        // The route's name also serves as the label of the picked place.
        Host.pickPlace(main, name, place[0], place[1]);
        // Saving waits until the preview line reaches within 1 m of the place, so the dialog saves
        // the finished route.
        Host.waitFor(() -> Host.metresTo(Host.line(map), place[0], place[1]) < 1);
        main.findViewById(R.id.btnSaveRoute).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The condition holds at once, so this call ends after its first check. It sits here so
        // that whatever Host.waitFor runs before that check happens before the toast is read.
        Host.waitFor(() -> true);
        assertEquals("Route saved!", ShadowToast.getTextOfLatestToast());
    }

    private static RoutesActivity openRoutes(MenuActivity menu) {
        menu.findViewById(R.id.btnMenuRoutes).performClick();
        return Host.next(RoutesActivity.class);
    }

    /** Opens the online tab and waits for the server's list. */
    private static RoutesActivity openOnlineRoutes(MenuActivity menu) {
        RoutesActivity routes = openRoutes(menu);
        // The local list is read before switching tabs. The wait that follows ends as soon as the
        // spinner's entries differ from these.
        List<String> local = entries(routes);
        routes.findViewById(R.id.btnOnlineRoutesTab).performClick();
        Host.waitFor(() -> !entries(routes).equals(local));
        return routes;
    }

    /** What the routes spinner lists. */
    private static List<String> entries(RoutesActivity routes) {
        Spinner spinner = routes.findViewById(R.id.sprLoadOnlineRoutes);
        List<String> entries = new ArrayList<>();
        // Placeholder entries such as "No routes found" count as items, so they appear in the
        // returned list like route names.
        for (int i = 0; i < spinner.getCount(); i++) {
            entries.add(spinner.getItemAtPosition(i).toString());
        }
        return entries;
    }

    private static void choose(RoutesActivity routes, String entry) {
        ((Spinner) routes.findViewById(R.id.sprLoadOnlineRoutes)).setSelection(entries(routes).indexOf(entry));
    }

    /** Answers the latest "Are you sure" dialog with yes. */
    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog is taken to be the confirmation that the delete click just opened; its
        // positive button answers yes.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> true);
    }
}
