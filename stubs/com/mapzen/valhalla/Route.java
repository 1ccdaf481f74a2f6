// Stand-in for the Valhalla routing client's Route (com.mapzen): no served release of the client
// has the form this app calls (getAccurateEndPoint among others). It reads a Valhalla trip answer
// and follows a position along it.
package com.mapzen.valhalla;

import com.mapzen.model.ValhallaLocation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A Valhalla trip: the geometry of all legs, the maneuvers as instructions, and the summary.
 * A "leg" here is the index of the current instruction; it covers the geometry from that
 * instruction's first point to the next instruction's first point.
 */
public class Route {

    /** Farthest distance in metres at which a position still counts as on the route. */
    private static final double SNAP_THRESHOLD_M = 50;
    private static final double EARTH_RADIUS_M = 6371000;
    private static final double POLYLINE_PRECISION = 1e6;

    /** The whole answer as received, {"trip":{...}}. */
    public JSONObject rawRoute;

    private final ArrayList<ValhallaLocation> geometry = new ArrayList<>();
    /** Distance in metres along the geometry from its first point to each point. */
    private double[] distanceAlong;
    private final ArrayList<Instruction> instructions = new ArrayList<>();
    private int totalDistance;
    private int totalTime;
    private ValhallaLocation accurateStartPoint;
    private ValhallaLocation accurateEndPoint;

    private int currentLeg = 0;
    /** The last snapped point, null before the first snap and after rewind. */
    private ValhallaLocation lastSnappedLocation;
    /** Index of the geometry point that starts the segment of the last snapped point. */
    private int lastSnappedSegment;

    public Route(String json) {
        this(parse(json));
    }

    public Route(JSONObject json) {
        rawRoute = json;
        try {
            JSONObject trip = json.getJSONObject("trip");
            JSONArray legs = trip.getJSONArray("legs");
            for (int i = 0; i < legs.length(); i++) {
                JSONObject leg = legs.getJSONObject(i);
                // Shape indexes are per leg, so each leg's maneuvers are moved by the points
                // before it.
                int offset = geometry.size();
                geometry.addAll(decodePolyline6(leg.getString("shape")));
                JSONArray maneuvers = leg.getJSONArray("maneuvers");
                for (int j = 0; j < maneuvers.length(); j++) {
                    JSONObject maneuver = maneuvers.getJSONObject(j);
                    instructions.add(new Instruction(maneuver.getString("instruction"),
                            maneuver.getInt("type"),
                            offset + maneuver.getInt("begin_shape_index")));
                }
            }

            JSONObject summary = trip.getJSONObject("summary");
            totalDistance = (int) Math.round(summary.getDouble("length") * 1000);
            totalTime = (int) Math.round(summary.getDouble("time"));

            JSONArray locations = trip.getJSONArray("locations");
            accurateStartPoint = toLocation(locations.getJSONObject(0));
            accurateEndPoint = toLocation(locations.getJSONObject(locations.length() - 1));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Not a Valhalla route: " + e.getMessage(), e);
        }

        distanceAlong = new double[geometry.size()];
        for (int i = 1; i < geometry.size(); i++) {
            distanceAlong[i] = distanceAlong[i - 1] + distance(geometry.get(i - 1), geometry.get(i));
        }
    }

    public JSONObject getRawRoute() {
        return rawRoute;
    }

    /**
     * All legs' points in order (the list is kept by the route, not copied).
     */
    public ArrayList<ValhallaLocation> getGeometry() {
        return geometry;
    }

    /** Length of the trip in metres. */
    public int getTotalDistance() {
        return totalDistance;
    }

    /** Duration of the trip in seconds. */
    public int getTotalTime() {
        return totalTime;
    }

    /** The first requested location as the service placed it in the answer. */
    public ValhallaLocation getAccurateStartPoint() {
        return accurateStartPoint;
    }

    /** The last requested location as the service placed it in the answer. */
    public ValhallaLocation getAccurateEndPoint() {
        return accurateEndPoint;
    }

    public int getCurrentLeg() {
        return currentLeg;
    }

    public void setCurrentLeg(int leg) {
        currentLeg = leg;
    }

    /**
     * Back to the first instruction; the last snapped point is forgotten.
     */
    public void rewind() {
        currentLeg = 0;
        lastSnappedLocation = null;
        lastSnappedSegment = 0;
    }

    public Instruction getCurrentInstruction() {
        return currentLeg < instructions.size() ? instructions.get(currentLeg) : null;
    }

    /**
     * The instruction after the current one, or null when the current one is the last.
     */
    public Instruction getNextInstruction() {
        return currentLeg + 1 < instructions.size() ? instructions.get(currentLeg + 1) : null;
    }

    /**
     * Places the location on the current leg. Returns null, changing nothing, when the nearest
     * point of that leg is farther than SNAP_THRESHOLD_M. When the nearest point is the leg's end
     * and the next leg is within the threshold too, the route moves on to that leg (and so on),
     * so passing a maneuver makes the next instruction current.
     */
    public ValhallaLocation snapToRoute(ValhallaLocation location) {
        int leg = currentLeg;
        Snap snap = snapToLeg(location, leg);
        if (snap == null || snap.distance > SNAP_THRESHOLD_M) {
            return null;
        }
        while (snap.atLegEnd) {
            Snap next = snapToLeg(location, leg + 1);
            if (next == null || next.distance > SNAP_THRESHOLD_M) {
                break;
            }
            leg++;
            snap = next;
        }
        currentLeg = leg;
        lastSnappedLocation = snap.point;
        lastSnappedSegment = snap.segment;
        return toLocation(snap.point.getLatitude(), snap.point.getLongitude());
    }

    /**
     * Metres along the route from the last snapped point to the next instruction's first point;
     * 0 when there is no next instruction.
     */
    public int getDistanceToNextInstruction() {
        Instruction next = getNextInstruction();
        if (next == null) {
            return 0;
        }
        return (int) Math.round(distanceFromLastSnap(next.getBeginIndex()));
    }

    /**
     * Metres along the route from the last snapped point (before any snap: from the start) to the
     * end.
     */
    public int getRemainingDistanceToDestination() {
        if (geometry.isEmpty()) {
            return 0;
        }
        return (int) Math.round(distanceFromLastSnap(geometry.size() - 1));
    }

    /**
     * Metres along the geometry from the last snapped point (or the first point) to the point at
     * index target; 0 when that point lies behind.
     */
    private double distanceFromLastSnap(int target) {
        if (lastSnappedLocation == null) {
            return distanceAlong[target];
        }
        int segment = lastSnappedSegment;
        if (target <= segment) {
            return 0;
        }
        return distance(lastSnappedLocation, geometry.get(segment + 1))
                + distanceAlong[target] - distanceAlong[segment + 1];
    }

    /**
     * The nearest point to location on the leg's segments, or null when there is no such leg.
     */
    private Snap snapToLeg(ValhallaLocation location, int leg) {
        if (leg < 0 || leg >= instructions.size() || geometry.isEmpty()) {
            return null;
        }
        int first = Math.min(instructions.get(leg).getBeginIndex(), geometry.size() - 1);
        // The last instruction covers its own point and anything after it.
        int last = leg + 1 < instructions.size()
                ? Math.min(instructions.get(leg + 1).getBeginIndex(), geometry.size() - 1)
                : geometry.size() - 1;

        Snap best = new Snap();
        best.segment = first;
        best.point = geometry.get(first);
        best.distance = distance(location, best.point);
        for (int i = first; i < last; i++) {
            ValhallaLocation projected = project(location, geometry.get(i), geometry.get(i + 1));
            double d = distance(location, projected);
            if (d < best.distance) {
                best.segment = i;
                best.point = projected;
                best.distance = d;
            }
        }
        ValhallaLocation end = geometry.get(last);
        best.atLegEnd = best.point.getLatitude() == end.getLatitude()
                && best.point.getLongitude() == end.getLongitude();
        return best;
    }

    /**
     * The point of segment a-b nearest to p, in a flat projection around p (good for the short
     * distances that matter here). Ends of the segment are returned as they are.
     */
    private static ValhallaLocation project(ValhallaLocation p, ValhallaLocation a, ValhallaLocation b) {
        double metresPerDegreeLat = Math.toRadians(1) * EARTH_RADIUS_M;
        double metresPerDegreeLon = metresPerDegreeLat * Math.cos(Math.toRadians(p.getLatitude()));
        double ax = (a.getLongitude() - p.getLongitude()) * metresPerDegreeLon;
        double ay = (a.getLatitude() - p.getLatitude()) * metresPerDegreeLat;
        double dx = (b.getLongitude() - a.getLongitude()) * metresPerDegreeLon;
        double dy = (b.getLatitude() - a.getLatitude()) * metresPerDegreeLat;
        double lengthSquared = dx * dx + dy * dy;
        if (lengthSquared == 0) {
            return a;
        }
        double t = -(ax * dx + ay * dy) / lengthSquared;
        if (t <= 0) {
            return a;
        }
        if (t >= 1) {
            return b;
        }
        return toLocation(a.getLatitude() + t * (b.getLatitude() - a.getLatitude()),
                a.getLongitude() + t * (b.getLongitude() - a.getLongitude()));
    }

    /**
     * Great-circle distance in metres (haversine formula).
     */
    private static double distance(ValhallaLocation from, ValhallaLocation to) {
        double dLat = Math.toRadians(to.getLatitude() - from.getLatitude());
        double dLon = Math.toRadians(to.getLongitude() - from.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(from.getLatitude())) * Math.cos(Math.toRadians(to.getLatitude()))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_M * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /**
     * Decodes Google's encoded polyline format with six decimals (latitude first).
     */
    private static ArrayList<ValhallaLocation> decodePolyline6(String encoded) {
        ArrayList<ValhallaLocation> points = new ArrayList<>();
        int index = 0;
        long lat = 0;
        long lon = 0;
        while (index < encoded.length()) {
            long[] value = new long[1];
            index = decodeValue(encoded, index, value);
            lat += value[0];
            index = decodeValue(encoded, index, value);
            lon += value[0];
            points.add(toLocation(lat / POLYLINE_PRECISION, lon / POLYLINE_PRECISION));
        }
        return points;
    }

    /**
     * Reads one signed value starting at index into value[0]; returns the index after it.
     */
    private static int decodeValue(String encoded, int index, long[] value) {
        long result = 0;
        int shift = 0;
        int chunk;
        do {
            chunk = encoded.charAt(index++) - 63;
            result |= (long) (chunk & 0x1f) << shift;
            shift += 5;
        } while (chunk >= 0x20);
        value[0] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
        return index;
    }

    private static ValhallaLocation toLocation(JSONObject location) throws JSONException {
        return toLocation(location.getDouble("lat"), location.getDouble("lon"));
    }

    private static ValhallaLocation toLocation(double latitude, double longitude) {
        ValhallaLocation location = new ValhallaLocation();
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Not a Valhalla route: " + e.getMessage(), e);
        }
    }

    /** A point on a leg: where, on which segment, how far from the position. */
    private static class Snap {
        ValhallaLocation point;
        int segment;
        double distance;
        boolean atLegEnd;
    }
}
