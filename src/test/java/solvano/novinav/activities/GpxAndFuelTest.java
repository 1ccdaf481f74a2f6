/*
 * Drives the app through Robolectric to check two flows: loading a GPX file from the menu's file
 * picker routes the map through its waypoints, and the fuel-station screen lists stations by route
 * length and adds the chosen one as a stop before the destination. Each test opens the main screen
 * through Host and moves between screens by clicking buttons. Each finished activity's result is
 * handed back to the activity that started it with Host.returnResult. The test then polls with
 * Host.waitFor until the map's line shows the expected route. The gpx helper writes the input
 * files to external storage before the main screen opens.
 */
package solvano.novinav.activities;

import android.os.Environment;
import android.widget.ListView;
import android.widget.Spinner;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import droidninja.filepicker.FilePickerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import solvano.novinav.Host;
import solvano.novinav.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A GPX file's waypoints routed, and a fuel station added as the next stop. */
@RunWith(RobolectricTestRunner.class)
public class GpxAndFuelTest {

    /** The sample data's fuel stations, nearest to Host.HOME first. */
    private static final double[][] STATIONS = {{52.0855, 5.1150}, {52.0970, 5.1330}, {52.0700, 5.1100}};

    /**
     * JUnit makes a new test instance for each test method and applies this rule around it, so
     * every test gets its own Host.Server.
     */
    @Rule
    public final Host.Server server = new Host.Server();

    @Test
    public void routesThroughTheWaypointsOfAChosenGpxFile() throws IOException {
        // Three waypoints: the route must start at the first, pass the second and end at the
        // third.
        gpx("Download/ride.gpx", Host.HOME, Host.BUNNIK, Host.ZEIST);
        // A second GPX file gives the picker more than one entry to choose from.
        gpx("Download/empty.gpx");
        // A zero-byte text file that pickGpx asserts the picker does not offer.
        Files.write(new File(Environment.getExternalStorageDirectory(), "Download/notes.txt").toPath(), new byte[0]);
        MainActivity main = Host.openMain();
        MapboxMap map = Host.map(main, R.id.mapView);

        pickGpx(main, "ride.gpx");

        // Polls until some point of the drawn line lies within 1 m of Zeist, the last waypoint,
        // before the line is read.
        Host.waitFor(() -> Host.metresTo(Host.line(map), Host.ZEIST[0], Host.ZEIST[1]) < 1);
        List<LatLng> line = Host.line(map);
        // Wrapping only the first point in a list checks that the line starts at HOME, while the
        // next check only needs some point of the line near BUNNIK.
        assertEquals(0, Host.metresTo(List.of(line.get(0)), Host.HOME[0], Host.HOME[1]), 1);
        assertEquals(0, Host.metresTo(line, Host.BUNNIK[0], Host.BUNNIK[1]), 1);
    }

    @Test
    public void refusesAGpxFileWithoutWaypoints() throws IOException {
        // With no waypoints, gpx writes just the gpx root with no wpt children.
        gpx("Download/empty.gpx");
        MainActivity main = Host.openMain();

        pickGpx(main, "empty.gpx");

        assertEquals("There was a problem with the gpx file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addsTheNearestFuelStationAsTheNextStop() {
        MainActivity main = Host.openMain();
        MapboxMap map = Host.map(main, R.id.mapView);
        // A fix at HOME with speed 0 gives the route its origin before Zeist is picked.
        Host.fix(Host.HOME[0], Host.HOME[1], 0);
        Host.pickPlace(main, "Zeist", Host.ZEIST[0], Host.ZEIST[1]);
        Host.waitFor(() -> Host.metresTo(Host.line(map), Host.ZEIST[0], Host.ZEIST[1]) < 1);
        MenuActivity menu = Host.openMenu(main);
        menu.findViewById(R.id.btnFuel).performClick();
        GoToFuelStationActivity fuel = Host.next(GoToFuelStationActivity.class);
        Spinner spinner = fuel.findViewById(R.id.spinner);
        MapboxMap fuelMap = Host.map(fuel, R.id.changePointMapView);

        // Every station is routed; the list is by route length, the map shows each station.
        Host.waitFor(() -> spinner.getCount() == STATIONS.length && fuelMap.getPolylines().size() > STATIONS.length);
        List<Double> lengths = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            // Each entry's distance text is turned into metres, so entries in "km" and "m" compare
            // on one scale.
            lengths.add(metres(spinner.getItemAtPosition(i).toString()));
        }
        // Strict less-than between neighbours proves an increasing order with no ties; the list's
        // text is the failure message.
        assertTrue(lengths.toString(), lengths.get(0) < lengths.get(1) && lengths.get(1) < lengths.get(2));
        for (double[] station : STATIONS) {
            assertTrue(hasMarkerAt(fuelMap, station));
        }

        // The spinner is left at its first entry, which the order checked above makes the shortest
        // route.
        fuel.findViewById(R.id.btnLoad).performClick();
        // The fuel screen's result goes to the menu, whose own result code must be
        // RESULT_FUEL_STATION_PICKED before it is passed on to the main screen.
        Host.returnResult(menu, fuel);
        assertEquals(StaticCodes.RESULT_FUEL_STATION_PICKED, shadowOf(menu).getResultCode());
        Host.returnResult(main, menu);

        // From here to the nearest station, then on to Zeist.
        Host.waitFor(() -> Host.metresTo(Host.line(map), STATIONS[0][0], STATIONS[0][1]) < 1);
        List<LatLng> line = Host.line(map);
        assertEquals(0, Host.metresTo(List.of(line.get(0)), Host.HOME[0], Host.HOME[1]), 1);
        // A last point at Zeist shows the station was put in before the destination, not in place
        // of it.
        assertEquals(0, Host.metresTo(List.of(line.get(line.size() - 1)), Host.ZEIST[0], Host.ZEIST[1]), 1);
    }

    @Test
    public void loadBeforeAnyStationIsRoutedKeepsTheScreenOpen() {
        MainActivity main = Host.openMain();
        Host.fix(Host.HOME[0], Host.HOME[1], 0);
        MenuActivity menu = Host.openMenu(main);
        menu.findViewById(R.id.btnFuel).performClick();
        GoToFuelStationActivity fuel = Host.next(GoToFuelStationActivity.class);

        // The map gets ready and asks for the stations; no station's route has come yet.
        Host.waitFor(() -> true);
        fuel.findViewById(R.id.btnLoad).performClick();
        assertFalse(fuel.isFinishing());
        // The stations are still listed as their routes come.
        Spinner spinner = fuel.findViewById(R.id.spinner);
        Host.waitFor(() -> spinner.getCount() == STATIONS.length);
    }

    /** Menu, Load GPX, then the file picker's entry for name. */
    private static void pickGpx(MainActivity main, String name) {
        MenuActivity menu = Host.openMenu(main);
        menu.findViewById(R.id.btnLoadGpx).performClick();
        FilePickerActivity picker = Host.next(FilePickerActivity.class);
        // Each picker item's text up to its first line break is taken as its file name.
        ListView files = (ListView) shadowOf(picker).getContentView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < files.getCount(); i++) {
            names.add(files.getItemAtPosition(i).toString().split("\n")[0]);
        }
        // Fails, listing the names, if the wanted file is missing or the text file is offered.
        assertTrue(names.toString(), names.contains(name) && !names.contains("notes.txt"));

        // The name was just asserted present, so indexOf gives a real position to click.
        shadowOf(files).performItemClick(names.indexOf(name));
        Host.returnResult(menu, picker);
        // The menu must have passed the pick on with RESULT_CODE_GPX; only then is its result
        // handed to the main screen.
        assertEquals(StaticCodes.RESULT_CODE_GPX, shadowOf(menu).getResultCode());
        Host.returnResult(main, menu);
    }

    /** Writes a GPX file with the waypoints under external storage. */
    private static void gpx(String path, double[]... waypoints) throws IOException {
        // One wpt element per waypoint, with lat from point[0] and lon from point[1].
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\"?>\n<gpx version=\"1.1\" creator=\"test\">\n");
        for (double[] point : waypoints) {
            gpx.append("  <wpt lat=\"").append(point[0]).append("\" lon=\"").append(point[1]).append("\"/>\n");
        }
        gpx.append("</gpx>\n");
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // Creates the Download folder under external storage if it is missing, since Files.write
        // does not create parent folders.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), gpx.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The distance of a fuel list entry such as "Fuel station 0 = 1.2 km", in metres. */
    private static double metres(String entry) {
        // For "Fuel station 0 = 1.2 km", the part after " = " is "1.2 km", which splits into "1.2"
        // and "km".
        String[] distance = entry.split(" = ")[1].split(" ");
        // "km" multiplies by 1000, so 1.2 gives 1200; any other unit counts as metres, so "850 m"
        // gives 850.
        return Double.parseDouble(distance[0]) * (distance[1].equals("km") ? 1000 : 1);
    }

    private static boolean hasMarkerAt(MapboxMap map, double[] place) {
        // The first marker within 1 m of place returns true; a map with no markers gives false.
        for (Marker marker : map.getMarkers()) {
            if (Host.metresTo(List.of(marker.getPosition()), place[0], place[1]) < 1) {
                return true;
            }
        }
        return false;
    }
}
