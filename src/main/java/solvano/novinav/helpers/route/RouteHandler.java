/*
 * Works with Valhalla routes using Google Maps LatLng values, unlike the polyline classes, which
 * use Mapbox LatLng. It extracts waypoints from the raw trip JSON and checks whether a location
 * snaps onto the route. Two background tasks find either the geometry point nearest to a location
 * or the waypoints still ahead of the user. Each task receives the route as a JSON string in a
 * Bundle and rebuilds its own Route. Results reach listeners that must be set before the task
 * finishes.
 */
package solvano.novinav.helpers.route;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.mapzen.model.ValhallaLocation;
import com.mapzen.valhalla.Route;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteHandler {

    private nextWaypointFoundListener mreRouteListener;
    private ArrayList<LatLng> waypoints;
    private RemainingWaypointsFoundListener myRemainingWaypointsListener;

    public void setRemainingWaypointsFoundListener(RemainingWaypointsFoundListener listener) {
        myRemainingWaypointsListener = listener;
    }

    /**
     * Reads trip.locations from the raw route, where each entry has a lat and a lon. For example,
     * [{lat:1,lon:2},{lat:3,lon:4}] gives two points in that order. Returns null for a null route
     * or any parse failure.
     */
    public ArrayList<LatLng> getWaypointsFromRoute(Route route) {
        ArrayList<LatLng> waypoints = new ArrayList<>();
        waypoints.clear();
        if (route != null) {
            try {
                JSONObject tripObj = new JSONObject(route.getRawRoute().get("trip").toString());
                JSONArray locations = new JSONArray(tripObj.get("locations").toString());
                for (int i = 0; i < locations.length(); i++) {
                    JSONObject location = new JSONObject(locations.get(i).toString());
                    waypoints.add(new LatLng(location.getDouble("lat"), location.getDouble("lon")));
                }
                return waypoints;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns true when snapToRoute returns a location. Both arguments must be non-null.
     */
    public boolean isOnRoute(Location location, Route route) {
        ValhallaLocation valhallaLocation = new ValhallaLocation();

        valhallaLocation.setLatitude(location.getLatitude());
        valhallaLocation.setLongitude(location.getLongitude());
        ValhallaLocation snappedLocation = route.snapToRoute(valhallaLocation);

        return snappedLocation != null;

    }

    public void setNextWaypointFoundListener(nextWaypointFoundListener reRouteListener) {
        mreRouteListener = reRouteListener;
    }

    public void setWaypoints(ArrayList<LatLng> waypoints) {
        this.waypoints = waypoints;
    }

    /**
     * The route travels as its raw JSON string and is rebuilt in the task, so the caller's Route
     * object is not touched.
     */
    public void getNextWaypoint(Route route, ValhallaLocation lastSnappedLocation) {
        // The task reads back the "route", "latitude" and "longitude" keys set here.
        Bundle rerouteBundle = new Bundle();
        rerouteBundle.putString("route", route.getRawRoute().toString());
        rerouteBundle.putDouble("latitude", lastSnappedLocation.getLatitude());
        rerouteBundle.putDouble("longitude", lastSnappedLocation.getLongitude());

        NextWaypointCalculator nextWaypointCalculator = new NextWaypointCalculator();
        nextWaypointCalculator.execute(rerouteBundle);
    }

    /**
     * Runs RemainingWaypointsCalculator. Only a non-null result reaches
     * myRemainingWaypointsListener.
     */
    public void getRemainingWaypoints(Route route, Location lastLocation) {
        Bundle rerouteBundle = new Bundle();
        rerouteBundle.putString("route", route.getRawRoute().toString());
        rerouteBundle.putDouble("latitude", lastLocation.getLatitude());
        rerouteBundle.putDouble("longitude", lastLocation.getLongitude());

        RemainingWaypointsCalculator remainingWaypointsCalculator = new RemainingWaypointsCalculator();
        remainingWaypointsCalculator.execute(rerouteBundle);
    }

    private class RemainingWaypointsCalculator extends AsyncTask<Bundle, Void, ArrayList<LatLng>> {

        @Override
        protected ArrayList doInBackground(Bundle... params) {
            String routeString = params[0].getString("route");
            Double latitude = params[0].getDouble("latitude");
            Double longitude = params[0].getDouble("longitude");
            ArrayList<LatLng> remainingWaypoints = new ArrayList<>();
            if (routeString != null) {
                ArrayList<Double> distances = new ArrayList<>();
                Route route = new Route(routeString);
                //get waypoints
                //iterate waypoints and get geometry points
                //compare distances for each waypoint to get shortest distance, each waypoint inbetween holds index of nearest point
                ArrayList<LatLng> waypointsList = getWaypointsFromRoute(route);
                ArrayList<ValhallaLocation> geometry = route.getGeometry();
                TreeMap<Integer, List<ValhallaLocation>> treeMap = new TreeMap<>();
                ArrayList<Integer> waypointIdexes = new ArrayList<>();
                waypointIdexes.clear();
                DistanceCalculator calculator = new DistanceCalculator();
                for (int i = 0; i < waypointsList.size(); i++) {
                    Double shortest = null;
                    Double dist;
                    LatLng tmpPoint = waypointsList.get(i);
                    ValhallaLocation tmpVal;
                    Integer index = null;
                    int startIndex;
                    if (i == 0) {
                        startIndex = 0;
                    } else
                        startIndex = waypointIdexes.get(i - 1);
                    for (int j = startIndex; j < geometry.size(); j++) {
                        tmpVal = geometry.get(j);
                        dist = calculator.distanceBetweenPointsInM(tmpPoint.latitude, tmpPoint.longitude, tmpVal.getLatitude(), tmpVal.getLongitude());
                        if (shortest == null) {
                            shortest = dist;
                            index = j;
                        } else if (shortest > dist) {
                            shortest = dist;
                            index = j;
                        }
                    }
                    waypointIdexes.add(i, index);
                }

                // The second pass finds the geometry point nearest to the user across the whole
                // geometry. Ties again keep the earlier index.
                Integer closestPointToUser = null;
                ValhallaLocation tmp;
                Double dist;
                Double shortest = null;
                for (int i = 0; i < geometry.size(); i++) {
                    tmp = geometry.get(i);
                    dist = calculator.distanceBetweenPointsInM(latitude, longitude, tmp.getLatitude(), tmp.getLongitude());
                    if (shortest == null) {
                        shortest = dist;
                        closestPointToUser = i;
                    } else if (dist < shortest) {
                        shortest = dist;
                        closestPointToUser = i;
                    }
                }
                Log.e("waypointindexes", waypointIdexes.toString());
                for (int i = 0; i < waypointIdexes.size(); i++) {
                    Integer tmpIndex = waypointIdexes.get(i);
                    // The comparison is strict, so a waypoint matched to the user's own nearest
                    // point counts as passed. With indexes [0,40,99] and the user nearest point
                    // 40, only the waypoint at 99 remains. The coordinates returned are those of
                    // the geometry point, not the original waypoint.
                    if (tmpIndex > closestPointToUser) {
                        tmp = geometry.get(tmpIndex);
                        remainingWaypoints.add(new LatLng(tmp.getLatitude(), tmp.getLongitude()));
                    }
                }
                Log.e("remaining", Integer.toString(remainingWaypoints.size()));
            } else remainingWaypoints = null;
            return remainingWaypoints;
        }

        @Override
        protected void onPostExecute(ArrayList nextWaypoints) {
            if (nextWaypoints != null) {
                myRemainingWaypointsListener.OnRemainingWaypointsFound(nextWaypoints);
                Log.e("NEXTWAYPOINT", nextWaypoints.toString());
            } else
                Log.e("ERROR", "error when rerouting. nextwaypoint is null");
        }
    }

    /**
     * Returns the index of the geometry point nearest to the given location, which is not a
     * waypoint number. The result is null only when the route string is missing or the geometry is
     * empty.
     */
    private class NextWaypointCalculator extends AsyncTask<Bundle, Void, Integer> {

        @Override
        protected Integer doInBackground(Bundle... params) {
            String routeString = params[0].getString("route");
            Double latitude = params[0].getDouble("latitude");
            Double longitude = params[0].getDouble("longitude");
            Double shortestDistance = null;
            Integer closestPoint = null;
            if (routeString != null) {
                Route route = new Route(routeString);
                ValhallaLocation location = new ValhallaLocation();
                location.setLatitude(latitude);
                location.setLongitude(longitude);
                ArrayList<ValhallaLocation> geometry = route.getGeometry();
                DistanceCalculator distanceCalculator = new DistanceCalculator();
                // Each pass looks at the single geometry point at index i, so every point is
                // compared.
                for (int i = 0; i < geometry.size(); i++) {
                    List<ValhallaLocation> sublist = geometry.subList(i, i + 1);
                    for (int j = 0; j < sublist.size(); j++) {
                        ValhallaLocation loc = sublist.get(j);
                        Double dist = distanceCalculator.distanceBetweenPointsInM(latitude, longitude, loc.getLatitude(), loc.getLongitude());
                        if (shortestDistance != null) {
                            if (dist < shortestDistance) {
                                shortestDistance = dist;
                                // indexOf returns the first equal element. If an equal point
                                // appears earlier in the geometry, its index is reported instead.
                                closestPoint = geometry.indexOf(loc);
                            }
                        } else {
                            shortestDistance = dist;
                            closestPoint = geometry.indexOf(loc);
                        }
                    }
                }
            } else
                closestPoint = null;
            return closestPoint;
        }

        @Override
        protected void onPostExecute(Integer nextWaypoint) {
            if (nextWaypoint != null) {
                // The listener is called without a null check, so setNextWaypointFoundListener
                // must be called before getNextWaypoint.
                mreRouteListener.onNextWaypointFound(nextWaypoint);
                Log.e("NEXTWAYPOINT", nextWaypoint.toString());
            } else
                Log.e("ERROR", "error when rerouting. nextwaypoint is null");

        }
    }

    /**
     * Receives a geometry point index from NextWaypointCalculator.
     */
    public interface nextWaypointFoundListener {
        void onNextWaypointFound(Integer waypoint);
    }

    /**
     * Receives the geometry coordinates of the waypoints still ahead of the user, in route order.
     */
    public interface RemainingWaypointsFoundListener {
        void OnRemainingWaypointsFound(ArrayList<LatLng> waypoints);
    }
}
