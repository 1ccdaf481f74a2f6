/*
 * Drives the main screen's map controls under Robolectric and checks the map camera, the stored
 * preferences and which control layouts are visible. Each test opens a fresh main screen in setUp
 * and takes its map. The helpers click, touchMap and visibility then act like a rider. The
 * fade-out timing is measured against the wall clock, so waitUntil lets real time pass while
 * Host.waitFor keeps the app running.
 */
package solvano.novinav.activities;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import solvano.novinav.Host;
import solvano.novinav.R;
import solvano.novinav.helpers.preferences.PreferenceHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The map controls of the main screen (zoom buttons, zoom/music choice, fading controls,
 * the "map moved" button).
 */
@RunWith(RobolectricTestRunner.class)
public class MapControlsTest {

    /**
     * Application context, used only to read the preferences that the controls store.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private MapboxMap map;

    @Before
    public void setUp() {
        activity = Host.openMain();
        map = Host.map(activity, R.id.mapView);
    }

    @Test
    public void zoomButtonsZoomByOneAndStoreItAndTheControlsFadeOutThreeSecondsAfterTheLastUse() {
        // The map opens at zoom 15, so one zoom-in should give exactly 16.
        assertEquals(15, map.getCameraPosition().zoom, 1e-9);

        // Taken just before the first click, so the fade-out due from that use is at firstUse +
        // 3000 ms.
        long firstUse = System.currentTimeMillis();
        click(R.id.btnZoomIn);
        assertEquals(16, map.getCameraPosition().zoom, 1e-9);
        assertEquals(16.0, new PreferenceHandler().getZoomPref(context), 1e-9);

        // Two seconds later the second use restarts the three-second countdown, which now ends
        // near firstUse + 5000 ms.
        waitUntil(firstUse + 2000);
        long lastUse = System.currentTimeMillis();
        click(R.id.btnZoomOut);
        // Two zoom-outs from 16 give 14, and the stored zoom follows the change.
        click(R.id.btnZoomOut);
        assertEquals(14, map.getCameraPosition().zoom, 1e-9);
        assertEquals(14.0, new PreferenceHandler().getZoomPref(context), 1e-9);

        // The first use's fade-out was due at firstUse + 3 s; the later use put it off.
        waitUntil(firstUse + 3500);
        // At firstUse + 3500 ms the first countdown has passed but the second has about 1.5 s
        // left, so the layout must still show.
        assertEquals(View.VISIBLE, visibility(R.id.zoomButtonLayout));
        Host.waitFor(() -> visibility(R.id.zoomButtonLayout) == View.GONE);
        // Checks that the fade did not come early: at least 3000 ms have passed since the last
        // use.
        assertTrue(System.currentTimeMillis() - lastUse >= 3000);
        assertEquals(View.GONE, visibility(R.id.choiceButtonsLayout));

        // A light touch-down on the map brings the controls back, and the zoom layout returns
        // because zoom is still the stored choice.
        touchMap(MotionEvent.ACTION_DOWN, 0.01f);
        assertEquals(View.VISIBLE, visibility(R.id.zoomButtonLayout));
        assertEquals(View.VISIBLE, visibility(R.id.choiceButtonsLayout));
        assertEquals(View.GONE, visibility(R.id.musicButtonLayout));
    }

    @Test
    public void choiceButtonsSwitchTheControlsAndStoreTheChoiceWhichATouchBringsBack() {
        click(R.id.btnChoiceMusic);
        assertEquals(View.VISIBLE, visibility(R.id.musicButtonLayout));
        assertEquals(View.GONE, visibility(R.id.zoomButtonLayout));
        assertEquals(PreferenceHandler.PR_CHOICE_MUSIC, new PreferenceHandler().getChoicePref(context));

        Host.waitFor(() -> visibility(R.id.musicButtonLayout) == View.GONE);
        assertEquals(View.GONE, visibility(R.id.choiceButtonsLayout));
        touchMap(MotionEvent.ACTION_DOWN, 0.01f);
        assertEquals(View.VISIBLE, visibility(R.id.musicButtonLayout));
        assertEquals(View.VISIBLE, visibility(R.id.choiceButtonsLayout));
        assertEquals(View.GONE, visibility(R.id.zoomButtonLayout));

        click(R.id.btnChoiceZoom);
        assertEquals(View.VISIBLE, visibility(R.id.zoomButtonLayout));
        assertEquals(View.GONE, visibility(R.id.musicButtonLayout));
        assertEquals(PreferenceHandler.PR_CHOICE_ZOOM, new PreferenceHandler().getChoicePref(context));
    }

    @Test
    public void aOneFingerDragStopsTrackingAndMapMovedRecentres() {
        // A first fix gives the tracking camera a position to follow.
        Host.fix(52.0907, 5.1214, 0);
        // A light contact (size up to 0.015) does not count as a drag.
        touchMap(MotionEvent.ACTION_MOVE, 0.015f);
        // The tracking mode keeps the value it had before the touch, and no recentre button
        // appears.
        assertEquals(4, map.getTrackingSettings().getMyLocationTrackingMode());
        assertEquals(View.GONE, visibility(R.id.btnMapMoved));

        // A contact size of 0.02 is above the 0.015 limit, so this move counts as a drag and
        // switches tracking off.
        touchMap(MotionEvent.ACTION_MOVE, 0.02f);
        assertEquals(0, map.getTrackingSettings().getMyLocationTrackingMode());
        assertEquals(View.VISIBLE, visibility(R.id.btnMapMoved));
        // With tracking off, a new fix must not move the camera, which stays on the first fix's
        // latitude.
        Host.fix(52.1000, 5.1300, 0);
        assertEquals(52.0907, map.getCameraPosition().target.getLatitude(), 1e-9);

        // The recentre button restores the earlier tracking mode, hides itself and moves the
        // camera to the newest fix.
        click(R.id.btnMapMoved);
        assertEquals(4, map.getTrackingSettings().getMyLocationTrackingMode());
        assertEquals(View.GONE, visibility(R.id.btnMapMoved));
        assertEquals(52.1000, map.getCameraPosition().target.getLatitude(), 1e-9);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void touchMap(int action, float size) {
        // MotionEvent.obtain takes down time, event time, action, x, y, pressure, size, meta
        // state, x and y precision, device id and edge flags; between calls only the action and
        // the size vary.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 100, 100, 1, size, 0, 1, 1, 0, 0);
        activity.findViewById(R.id.mapView).dispatchTouchEvent(event);
        // Events from obtain come from a pool and are handed back with recycle once they have been
        // dispatched.
        event.recycle();
    }

    /** Lets real time pass (the fade-out runs on a java.util.Timer) while the app runs. */
    private static void waitUntil(long time) {
        Host.waitFor(() -> System.currentTimeMillis() >= time);
    }
}
