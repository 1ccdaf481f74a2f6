// Part of the stub server (see StubServer): stands in for a Valhalla routing server's /route
// answer, which needs a road network this host does not have. Legs are straight lines between
// the given locations.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers a Valhalla route request: one leg between each pair of "break" locations (the first and
 * last location always break, "through" locations stay inside a leg), the shape densified so that
 * neighbouring points are at most 100 m apart and encoded as polyline6, with maneuvers and
 * summaries in kilometres and seconds.
 */
class ValhallaRoute {

    /** A request the router cannot answer, with Valhalla's error code. */
    static class RouteError extends Exception {
        final int code;

        RouteError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final double EARTH_RADIUS_M = 6371000;
    /** Below 100 m, so that rounding the points to 1e-6 degrees cannot push a step over it. */
    private static final double MAX_STEP_M = 99;
    private static final String[] DIRECTIONS = {"north", "northeast", "east", "southeast",
            "south", "southwest", "west", "northwest"};

    private ValhallaRoute() {}

    /**
     * Returns the {"trip": ...} answer for the request body.
     */
    static JSONObject answer(String body) throws RouteError, JSONException {
        JSONObject request;
        try {
            request = new JSONObject(body);
        } catch (JSONException e) {
            throw new RouteError(100, "Failed to parse json request");
        }
        JSONArray input = request.optJSONArray("locations");
        if (input == null || input.length() < 2) {
            throw new RouteError(120, "Insufficient number of locations provided");
        }
        if (!request.has("costing")) {
            throw new RouteError(124, "No edge/node costing provided");
        }
        double speedKmh = speedKmh(request.getString("costing"));

        int count = input.length();
        double[][] points = new double[count][];
        String[] types = new String[count];
        JSONArray locations = new JSONArray();
        for (int i = 0; i < count; i++) {
            JSONObject location = input.optJSONObject(i);
            if (location == null || !location.has("lat") || !location.has("lon")) {
                throw new RouteError(130, "Failed to parse location");
            }
            points[i] = new double[]{location.getDouble("lat"), location.getDouble("lon")};
            types[i] = location.optString("type", "break");
            locations.put(new JSONObject()
                    .put("lat", points[i][0])
                    .put("lon", points[i][1])
                    .put("type", types[i])
                    .put("original_index", i));
        }

        JSONArray legs = new JSONArray();
        double lengthKm = 0;
        double timeS = 0;
        int legStart = 0;
        for (int i = 1; i < count; i++) {
            if (i == count - 1 || !"through".equals(types[i])) {
                JSONObject leg = leg(points, legStart, i, speedKmh);
                lengthKm += leg.getJSONObject("summary").getDouble("length");
                timeS += leg.getJSONObject("summary").getDouble("time");
                legs.put(leg);
                legStart = i;
            }
        }

        JSONObject trip = new JSONObject()
                .put("locations", locations)
                .put("legs", legs)
                .put("summary", summary(lengthKm, timeS))
                .put("units", "kilometers")
                .put("status", 0)
                .put("status_message", "Found route between points");
        return new JSONObject().put("trip", trip);
    }

    private static double speedKmh(String costing) throws RouteError {
        switch (costing) {
            case "auto":
                return 50;
            case "bicycle":
                return 18;
            case "pedestrian":
                return 5;
            default:
                throw new RouteError(125, "No costing method found for '" + costing + "'");
        }
    }

    /**
     * One leg from location from to location to, turning at each location in between.
     */
    private static JSONObject leg(double[][] points, int from, int to, double speedKmh) throws JSONException {
        List<double[]> shape = new ArrayList<>();
        shape.add(rounded(points[from]));
        // Shape index of each location of the leg.
        int[] locationIndex = new int[to - from + 1];
        for (int i = from + 1; i <= to; i++) {
            double[] a = points[i - 1];
            double[] b = points[i];
            int steps = (int) Math.ceil(distanceM(a[0], a[1], b[0], b[1]) / MAX_STEP_M);
            for (int s = 1; s <= steps; s++) {
                shape.add(rounded(interpolate(a, b, (double) s / steps)));
            }
            locationIndex[i - from] = shape.size() - 1;
        }
        int last = shape.size() - 1;

        // Begin index, type and text of each maneuver.
        List<Integer> begins = new ArrayList<>();
        List<Integer> maneuverTypes = new ArrayList<>();
        List<String> instructions = new ArrayList<>();
        begins.add(0);
        maneuverTypes.add(1);
        String direction = last > 0 ? compass(bearing(shape.get(0), shape.get(1))) : DIRECTIONS[0];
        instructions.add("Head " + direction + ".");
        for (int k = 1; k < locationIndex.length - 1; k++) {
            int index = locationIndex[k];
            // A through location on the previous maneuver's point or on the leg's end adds none.
            if (index == begins.get(begins.size() - 1) || index == last) {
                continue;
            }
            double change = bearing(shape.get(index), shape.get(index + 1))
                    - bearing(shape.get(index - 1), shape.get(index));
            addTurn(change, index, begins, maneuverTypes, instructions);
        }
        begins.add(last);
        maneuverTypes.add(4);
        instructions.add("You have arrived at your destination.");

        JSONArray maneuvers = new JSONArray();
        double legKm = 0;
        for (int m = 0; m < begins.size(); m++) {
            int begin = begins.get(m);
            int end = m + 1 < begins.size() ? begins.get(m + 1) : last;
            double km = 0;
            for (int i = begin; i < end; i++) {
                km += distanceM(shape.get(i)[0], shape.get(i)[1], shape.get(i + 1)[0], shape.get(i + 1)[1]) / 1000;
            }
            legKm += km;
            maneuvers.put(new JSONObject()
                    .put("type", maneuverTypes.get(m))
                    .put("instruction", instructions.get(m))
                    .put("length", round3(km))
                    .put("time", round3(km / speedKmh * 3600))
                    .put("begin_shape_index", begin)
                    .put("end_shape_index", end));
        }

        return new JSONObject()
                .put("maneuvers", maneuvers)
                .put("summary", summary(legKm, legKm / speedKmh * 3600))
                .put("shape", encode(shape));
    }

    /**
     * Adds the maneuver for a change of bearing (degrees, clockwise positive) at a through point.
     */
    private static void addTurn(double change, int index, List<Integer> begins, List<Integer> types,
                                List<String> instructions) {
        while (change > 180) {
            change -= 360;
        }
        while (change <= -180) {
            change += 360;
        }
        boolean right = change > 0;
        String side = right ? "right" : "left";
        double size = Math.abs(change);
        begins.add(index);
        if (size < 11) {
            types.add(8);
            instructions.add("Continue.");
        } else if (size < 45) {
            types.add(right ? 9 : 16);
            instructions.add("Bear " + side + ".");
        } else if (size < 136) {
            types.add(right ? 10 : 15);
            instructions.add("Turn " + side + ".");
        } else {
            types.add(right ? 11 : 14);
            instructions.add("Make a sharp " + side + ".");
        }
    }

    private static JSONObject summary(double km, double seconds) throws JSONException {
        return new JSONObject().put("length", round3(km)).put("time", round3(seconds));
    }

    private static double round3(double value) {
        return Math.round(value * 1000) / 1000.0;
    }

    private static double[] rounded(double[] point) {
        return new double[]{Math.round(point[0] * 1e6) / 1e6, Math.round(point[1] * 1e6) / 1e6};
    }

    private static String compass(double bearing) {
        return DIRECTIONS[(int) Math.round(bearing / 45) % 8];
    }

    /**
     * Great-circle distance in metres between two points in degrees (haversine).
     */
    static double distanceM(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return EARTH_RADIUS_M * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Initial bearing from a to b, in degrees from north in [0, 360).
     */
    private static double bearing(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]);
        double lat2 = Math.toRadians(b[0]);
        double dLon = Math.toRadians(b[1] - a[1]);
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /**
     * The point at fraction f of the great circle from a to b.
     */
    private static double[] interpolate(double[] a, double[] b, double f) {
        double[] va = vector(a);
        double[] vb = vector(b);
        double dot = va[0] * vb[0] + va[1] * vb[1] + va[2] * vb[2];
        double angle = Math.acos(Math.max(-1, Math.min(1, dot)));
        if (angle < 1e-12) {
            return a;
        }
        double wa = Math.sin((1 - f) * angle) / Math.sin(angle);
        double wb = Math.sin(f * angle) / Math.sin(angle);
        double x = wa * va[0] + wb * vb[0];
        double y = wa * va[1] + wb * vb[1];
        double z = wa * va[2] + wb * vb[2];
        return new double[]{Math.toDegrees(Math.atan2(z, Math.sqrt(x * x + y * y))),
                Math.toDegrees(Math.atan2(y, x))};
    }

    private static double[] vector(double[] point) {
        double lat = Math.toRadians(point[0]);
        double lon = Math.toRadians(point[1]);
        return new double[]{Math.cos(lat) * Math.cos(lon), Math.cos(lat) * Math.sin(lon), Math.sin(lat)};
    }

    /**
     * Google's encoded polyline algorithm with precision 1e6, latitude first.
     */
    private static String encode(List<double[]> shape) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLon = 0;
        for (double[] point : shape) {
            long lat = Math.round(point[0] * 1e6);
            long lon = Math.round(point[1] * 1e6);
            encodeValue(lat - lastLat, out);
            encodeValue(lon - lastLon, out);
            lastLat = lat;
            lastLon = lon;
        }
        return out.toString();
    }

    private static void encodeValue(long value, StringBuilder out) {
        long bits = value < 0 ? ~(value << 1) : value << 1;
        while (bits >= 0x20) {
            out.append((char) ((0x20 | (bits & 0x1f)) + 63));
            bits >>= 5;
        }
        out.append((char) (bits + 63));
    }
}
