/*
 * Feeds location fixes, accelerometer readings and button presses to the main screen, then reads
 * back the rows the app logs into its locations table. readRows asks a fresh SQLDatabaseHandler
 * for all rows through its listener. waitForRows repeats that read until enough rows are in,
 * because logging happens after the test's calls return. shakeDevice sends readings through the
 * shadow sensor manager, and waitMillis spaces them out in real time. Two tests use the database
 * from two sides at once: a long export while the menu reads the rider, and inserts on another
 * thread while the rider is read.
 */
package solvano.novinav.activities;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import solvano.novinav.Host;
import solvano.novinav.R;
import solvano.novinav.helpers.database.SQLDatabaseHandler;
import solvano.novinav.helpers.leanAngle.leanAngleGauge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The road-quality log (votes, automatic points, vibration, lean angle) and its export by
 * the test button.
 */
@RunWith(RobolectricTestRunner.class)
public class RoadLogTest {

    /** About one metre in latitude. */
    private static final double METRE = 1 / 111_195.0;

    private final SensorManager sensorManager = (SensorManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    private Sensor accelerometer;
    private MainActivity activity;

    @Before
    public void setUp() {
        // The accelerometer is added before the main screen opens, so the screen can find it and
        // register for it.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        activity = Host.openMain();
    }

    @Test
    public void fastFixesAndVotesAreLoggedWithSpeedVibrationAndLeanAngleAndTheTestButtonExportsThem() throws Exception {
        // Only the second fix, at speed 5, is fast enough to be logged, so it becomes row 0 with
        // no vibration yet.
        Host.fix(52.0907, 5.1214, 2);
        Host.fix(52.0917, 5.1214, 5);
        JSONObject fast = waitForRows(1).getJSONObject(0);
        assertRow(fast, "", "52.0917", 5);
        assertEquals(0, fast.getDouble("vibration"), 0);

        // The rider's device, held upright, shakes and leans.
        shakeDevice(0f, 9f, 1f);
        // Readings less than 100 ms apart are dropped, so the 150 ms gap lets the second reading
        // count.
        waitMillis(150);
        shakeDevice(2f, 9f, 1f);
        leanAngleGauge gauge = activity.findViewById(R.id.leanAngleGuage);
        // The gauge settles on 77 from these readings, and the vote row must carry that same
        // value.
        Host.waitFor(() -> gauge.currentAngle() == 77);
        activity.findViewById(R.id.btnVoteGood).performClick();
        JSONArray rows = waitForRows(2);
        JSONObject vote = rows.getJSONObject(1);
        assertRow(vote, "good", "52.0917", 5);
        assertTrue(vote.getDouble("vibration") > 0);
        assertEquals(77, vote.getDouble("lean_angle"), 0);

        // The export writes the same rows as JSON to Documents/LocationLogger/LocationLog.json and
        // shows a toast once done.
        activity.findViewById(R.id.testButton).performClick();
        File log = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "LocationLogger/LocationLog.json");
        Host.waitFor(() -> "Location log saved".equals(ShadowToast.getTextOfLatestToast()));
        String exported = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // Comparing the toString forms checks that row order, fields and values all match the
        // database.
        assertEquals(rows.toString(), new JSONArray(exported).toString());
    }

    @Test
    public void aVoteNeedsAPositionAndFixesAreLoggedAbove15KmhOnceMovedMoreThanOneMetre() throws Exception {
        activity.findViewById(R.id.btnVoteBad).performClick();
        // Before any fix there is no position to vote at.
        assertEquals("Location undefined", ShadowToast.getTextOfLatestToast());

        // Speeds of 4.0 and 4.2 m/s are 14.4 and 15.12 km/h, so only the second fix passes 15 km/h
        // and is logged.
        Host.fix(52.0907, 5.1214, 4.0f);
        Host.fix(52.0907, 5.1214, 4.2f);
        // Half a metre from the last logged point is too little to log, while three metres is
        // enough.
        Host.fix(52.0907 + 0.5 * METRE, 5.1214, 10);
        Host.fix(52.0907 + 3 * METRE, 5.1214, 10);
        activity.findViewById(R.id.btnVoteBad).performClick();

        JSONArray rows = waitForRows(3);
        assertEquals(3, rows.length());
        assertRow(rows.getJSONObject(0), "", "52.0907", 4.2);
        // The lat string is Double.toString of the sum, so the logged text must match that exact
        // formatting.
        assertRow(rows.getJSONObject(1), "", Double.toString(52.0907 + 3 * METRE), 10);
        // The vote at the last logged point itself is logged.
        assertRow(rows.getJSONObject(2), "bad", Double.toString(52.0907 + 3 * METRE), 10);
    }

    @Test
    public void vibrationIsTheChangeBetweenAccelerometerReadings() throws Exception {
        Host.fix(52.0907, 5.1214, 2);
        // Held still: the first reading is where the changes are measured from.
        shakeDevice(2f, 9f, 1f);
        activity.findViewById(R.id.btnVoteGood).performClick();
        waitForRows(1);
        waitMillis(150);
        shakeDevice(2f, 9f, 1f);
        waitMillis(150);
        shakeDevice(4f, 9f, 1f);
        waitMillis(150);
        shakeDevice(2f, 9f, 1f);
        activity.findViewById(R.id.btnVoteBad).performClick();

        JSONArray rows = waitForRows(2);
        assertEquals(0, rows.getJSONObject(0).getDouble("vibration"), 0);
        // Changes of 0, 2 and 2 since the last row, over the count that starts at 1.
        assertEquals(1, rows.getJSONObject(1).getDouble("vibration"), 1e-6);
    }

    @Test
    public void aLongLogIsExportedWhileTheMenuButtonReadsTheRider() {
        // A long ride: more logged points than the database hands over at once.
        SQLiteDatabase log = new SQLDatabaseHandler(activity).getWritableDatabase();
        // Each row carries only lat and lon, and the other columns keep their defaults.
        ContentValues point = new ContentValues();
        point.put("lat", "52.0907");
        point.put("lon", "5.1214");
        // One transaction keeps the 40,000 inserts from each committing on its own.
        log.beginTransaction();
        for (int i = 0; i < 40_000; i++) {
            log.insert("locations", null, point);
        }
        log.setTransactionSuccessful();
        log.endTransaction();
        // Closing releases this connection before the app reads the table.
        log.close();

        activity.findViewById(R.id.testButton).performClick();
        // The rider presses the menu button while the log is read out; each press reads the rider.
        Host.waitFor(() -> {
            // Each poll also clicks the menu button, so reads of the rider overlap the export; the
            // test ends once the export toast appears.
            activity.findViewById(R.id.btnShowMenu).performClick();
            return "Location log saved".equals(ShadowToast.getTextOfLatestToast());
        });
    }

    @Test
    public void pointsLoggedInTheBackgroundWhileTheMainScreenReadsTheRider() throws Exception {
        // The location logger writes on its own thread; the main screen reads the rider at each fix.
        SQLDatabaseHandler db = new SQLDatabaseHandler(activity);
        // A one-element array lets the thread hand back a failure, because the lambda cannot
        // assign a local variable.
        Throwable[] failure = new Throwable[1];
        Thread logger = new Thread(() -> {
            try {
                for (int i = 0; i < 300; i++) db.addLocationData("u", "52.0907", "5.1214", "now", 5, 0, "", 90);
            } catch (Throwable e) {
                failure[0] = e;
            }
        });
        logger.start();
        // These reads on the test thread run while the logger thread inserts.
        for (int i = 0; i < 300; i++) db.getUserDetails();
        // join waits for the logger to end and makes its write to failure visible here.
        logger.join();
        assertEquals(null, failure[0]);
    }

    private static void assertRow(JSONObject row, String vote, String lat, double speed) throws JSONException {
        assertEquals(vote, row.getString("vote"));
        assertEquals(lat, row.getString("lat"));
        // Every fix in these tests uses the same longitude.
        assertEquals("5.1214", row.getString("lon"));
        assertEquals(speed, row.getDouble("speed"), 1e-6);
    }

    /** One accelerometer reading (m/s²) to the app's sensor listeners. */
    private void shakeDevice(float x, float y, float z) {
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{x, y, z}).build());
    }

    /** Lets real time pass (the accelerometer is sampled at most every 100 ms of it). */
    private static void waitMillis(long millis) {
        long end = System.currentTimeMillis() + millis;
        Host.waitFor(() -> System.currentTimeMillis() >= end);
    }

    /** The logged rows, read by the app once at least count are in. */
    private JSONArray waitForRows(int count) {
        JSONArray[] rows = new JSONArray[1];
        // Each poll rereads all rows and keeps the latest result to return.
        Host.waitFor(() -> (rows[0] = readRows()).length() >= count);
        return rows[0];
    }

    private JSONArray readRows() {
        SQLDatabaseHandler db = new SQLDatabaseHandler(activity);
        JSONArray[] rows = new JSONArray[1];
        // Rows arrive through the listener, so the test waits until the read delivers them.
        db.setOnLocationReadyListener(data -> rows[0] = data);
        db.getAllLocationData();
        Host.waitFor(() -> rows[0] != null);
        return rows[0];
    }
}
