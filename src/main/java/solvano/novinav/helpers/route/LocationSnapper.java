/*
 * Finds the route leg that a device location snaps onto, on a background task, and reports it to a
 * listener. The caller sets the route and location before calling start. The task moves the shared
 * Route's current leg forward until snapToRoute succeeds or a limit is reached, so the Route is
 * left changed afterwards. A found leg goes to succes, and no match or a missing route goes to
 * failure.
 */
package solvano.novinav.helpers.route;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.mapzen.model.ValhallaLocation;
import com.mapzen.valhalla.Route;

public class LocationSnapper {
    private onLocationSnapperFinishedListener locationSnapperFinished;
    private Location location;
    /**
     * This is the caller's Route object itself. The snapping loop rewinds it and changes its
     * current leg.
     */
    private Route route;

    public LocationSnapper() {}

    public void setLocationSnapperFinishedListener(onLocationSnapperFinishedListener listener) {
        locationSnapperFinished = listener;
    }

    public void setLocation(Location location) {
        this.location = location;

    }

    public void setRoute(Route route){
        this.route = route;
    }

    public void start() {
        // A new task is created on each call because an AsyncTask instance can be executed only
        // once.
        Snapper snap = new Snapper();
        snap.execute();
    }

    private class Snapper extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            Integer integer=null;
            if (route != null) {
                ValhallaLocation loc = new ValhallaLocation();
                // If a route is set, the location must be set as well, because it is read here
                // without a null check.
                loc.setLatitude(location.getLatitude());
                loc.setLongitude(location.getLongitude());
                // The route is rewound before the search begins, and the loop below moves its
                // current leg forward.
                route.rewind();
                Integer count = 0;
                // advance leg by leg until the location snaps onto the route
                while (route.getNextInstruction() != null
                        && route.snapToRoute(loc) == null
                        && count <= route.getGeometry().size()) {
                    // count holds a leg number, but the loop compares it against the geometry
                    // point count.
                    count = route.getCurrentLeg() +1;
                    route.setCurrentLeg(count);
                }
                Log.e("size= ",Integer.toString(route.getGeometry().size()));
                    // Running count past the geometry size, or reaching the last instruction
                    // without a snap, gives null; a snap onto the first leg gives that leg.
                    if (count - 1 == route.getGeometry().size() || route.snapToRoute(loc) == null)
                        integer = null;
                    else
                        integer = route.getCurrentLeg();
            }else Log.e("snapper:","route = null");
            return integer;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            Log.e("snapper:","done snapping");
            // The listener is called without a null check, so it must be set before start.
            if (integer != null) {

                locationSnapperFinished.succes(integer);
                Log.e("snapper:","found = " + Integer.toString(integer));
            } else {
                locationSnapperFinished.failure();
                Log.e("snapper:","found = null");
            }
        }
    }

    /**
     * succes receives the snapped leg index. failure carries no detail, whether the route was
     * missing or no leg matched.
     */
    public interface onLocationSnapperFinishedListener {
        void succes(Integer snappedInt);

        void failure();
    }
}
