package solvano.novinav.activities;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

import solvano.novinav.Host;
import solvano.novinav.R;
import solvano.novinav.helpers.leanAngle.leanAngleGauge;
import solvano.novinav.helpers.preferences.PreferenceHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device's orientation drives the lean-angle meter (90 is upright, 0 and 180 lying
 * on a side); the angle-meter setting shows or hides it.
 */
@RunWith(RobolectricTestRunner.class)
public class LeanAngleMeterTest {

    private static final double G = SensorManager.GRAVITY_EARTH;

    private final Context context = RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    private Sensor accelerometer;

    @Before
    public void setUp() {
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
    }

    @Test
    public void theOrientationDrivesTheShownMeterAndTheSettingHidesIt() {
        new PreferenceHandler().saveTiltMeterPref(context, PreferenceHandler.PR_TILT_METER_SHOW);
        ShadowChoreographer.setPaused(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        leanAngleGauge gauge = controller.get().findViewById(R.id.leanAngleGuage);
        assertEquals(View.VISIBLE, gauge.getVisibility());

        // Leaning 30 degrees to the right, then to the left.
        tiltDevice(330);
        Host.waitFor(() -> gauge.currentAngle() == 60);
        tiltDevice(30);
        Host.waitFor(() -> gauge.currentAngle() == 120);

        // The setting is changed elsewhere and the rider comes back to the map.
        new PreferenceHandler().saveTiltMeterPref(context, PreferenceHandler.PR_TILT_METER_HIDE);
        controller.pause().stop().restart().start().resume();
        assertEquals(View.GONE, gauge.getVisibility());
    }

    @Test
    public void angleRulesInPortraitAndLandscape() {
        leanAngleGauge gauge = Host.openMain().findViewById(R.id.leanAngleGuage);

        tiltDevice(300);
        Host.waitFor(() -> gauge.currentAngle() == 30);
        tiltDevice(45);
        Host.waitFor(() -> gauge.currentAngle() == 135);
        // Lying on its right side (angle 0) leaves the needle where it was.
        tiltDevice(270);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(135, gauge.currentAngle());
        // Lying flat, the orientation is unknown: upright.
        shakeDevice(0, 0, (float) G);
        Host.waitFor(() -> gauge.currentAngle() == 90);

        // In landscape on either side, upright is 90.
        RuntimeEnvironment.setQualifiers("+land");
        tiltDevice(120);
        Host.waitFor(() -> gauge.currentAngle() == 120);
        tiltDevice(250);
        Host.waitFor(() -> gauge.currentAngle() == 70);
    }

    @Test
    public void closingTheMainScreenStopsItsSensorsAndItsMeter() {
        ShadowChoreographer.setPaused(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        leanAngleGauge gauge = controller.get().findViewById(R.id.leanAngleGuage);
        tiltDevice(330);
        Host.waitFor(() -> gauge.currentAngle() == 60);

        controller.pause().stop().destroy();
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
        // Nothing drives the closed screen's meter any more.
        gauge.setSpeed(90, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(90, gauge.currentAngle());
    }

    /** Holds the device still at the given screen orientation (degrees, 0 upright, clockwise). */
    private void tiltDevice(int orientation) {
        double angle = Math.toRadians(90 - orientation);
        shakeDevice((float) (-G * Math.cos(angle)), (float) (G * Math.sin(angle)), 0);
    }

    /** One accelerometer reading (m/s²) to the app's sensor listeners. */
    private void shakeDevice(float x, float y, float z) {
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{x, y, z}).build());
    }
}
