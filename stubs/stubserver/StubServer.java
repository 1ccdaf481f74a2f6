// Stand-in for the app's remote servers: its PHP account backend (/android_login_api/*.php), its
// notification service (/include/php/shared/getNotifications.php), a Valhalla routing server
// (/route, see ValhallaRoute) and Google's Places nearby search. Those are services on the
// internet; this one answers the same requests on 127.0.0.1 from data kept in memory, seeded
// from a JSON file (see sample-data.json).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * A plain HTTP server on 127.0.0.1. The backend endpoints take form parameters as loopj's
 * RequestParams sends them (a list as name[0]=..&name[1]=..) and answer JSON computed from the
 * data; changes stay in memory until stop.
 */
public class StubServer {

    private static final String LOGIN_API = "/android_login_api/";
    private static final String MISSING = "Required parameters are missing!";
    private static final String NO_FRIENDSHIP = "No friendship found.";
    private static final String[] USER_FIELDS = {"unique_id", "name", "email", "created_at", "country",
            "region", "motorcycle", "picture_url", "last_sync"};
    private static final int DECLINED = 2;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<JSONObject> users;
    private final List<JSONObject> friendships;
    private final List<JSONObject> routes;
    private final List<JSONObject> places;
    private final List<JSONObject> notifications;
    /** Last position {"lat","lon"} sent by each user, by unique_id. */
    private final Map<String, JSONObject> locations = new HashMap<>();
    /** Uploaded pictures by file name. */
    private final Map<String, byte[]> images = new HashMap<>();
    private int imageCount;

    private StubServer(HttpServer server, JSONObject data) throws JSONException {
        this.server = server;
        users = list(data, "users");
        friendships = list(data, "friendships");
        routes = list(data, "routes");
        places = list(data, "places");
        notifications = list(data, "notifications");
        for (JSONObject location : list(data, "locations")) {
            locations.put(location.getString("unique_id"), new JSONObject()
                    .put("lat", location.getDouble("lat"))
                    .put("lon", location.getDouble("lon")));
        }
    }

    /**
     * Starts a server on 127.0.0.1 seeded from dataFile; port 0 takes any free port.
     */
    public static StubServer start(int port, File dataFile) throws IOException {
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        StubServer stub;
        try {
            stub = new StubServer(httpServer, new JSONObject(text));
        } catch (JSONException e) {
            httpServer.stop(0);
            throw new IOException("Cannot read data file " + dataFile + ": " + e.getMessage(), e);
        }
        httpServer.createContext("/", stub::handle);
        httpServer.setExecutor(stub.executor);
        httpServer.start();
        return stub;
    }

    /**
     * The base address, e.g. "http://127.0.0.1:34567".
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/route")) {
                try {
                    sendJson(exchange, 200, ValhallaRoute.answer(body).toString());
                } catch (ValhallaRoute.RouteError e) {
                    sendJson(exchange, 400, new JSONObject()
                            .put("error_code", e.code)
                            .put("error", e.getMessage())
                            .put("status_code", 400)
                            .put("status", "Bad Request").toString());
                }
                return;
            }
            if (path.startsWith("/images/")) {
                byte[] image;
                synchronized (this) {
                    image = images.get(path.substring("/images/".length()));
                }
                if (image == null) {
                    notFound(exchange);
                } else {
                    send(exchange, 200, "image/jpeg", image);
                }
                return;
            }
            List<String[]> params = params(exchange.getRequestURI().getRawQuery(), body);
            Object answer;
            synchronized (this) {
                answer = answer(path, params);
            }
            if (answer == null) {
                notFound(exchange);
            } else {
                sendJson(exchange, 200, answer.toString());
            }
        } catch (JSONException | RuntimeException e) {
            sendJson(exchange, 500, "{\"error\":true,\"error_msg\":" + JSONObject.quote(String.valueOf(e)) + "}");
        } finally {
            exchange.close();
        }
    }

    /**
     * The answer (JSONObject or JSONArray) for path, or null when nothing is served there.
     */
    private Object answer(String path, List<String[]> params) throws JSONException {
        if (path.equals("/maps/api/place/nearbysearch/json")) {
            return nearbySearch(params);
        }
        if (path.equals("/include/php/shared/getNotifications.php")) {
            return notifications(params);
        }
        if (!path.startsWith(LOGIN_API)) {
            return null;
        }
        switch (path.substring(LOGIN_API.length())) {
            case "login.php":
                return login(params);
            case "register.php":
                return register(params);
            case "routes.php":
                return routes(params);
            case "DeleteRoute.php":
                return deleteRoute(params);
            case "userSearch.php":
                return userSearch(params);
            case "addFriendRelation.php":
                return addFriend(params);
            case "checkFriendship.php":
                return checkFriendship(params);
            case "updateFriendshipStatus.php":
                return updateFriendshipStatus(params);
            case "getFriends.php":
                return getFriends(params);
            case "getFriendsFromUser.php":
                return getFriendsFromUser(params);
            case "getMultipleFriendsFromNoviID.php":
                return getMultipleFriends(params);
            case "getProfilePictureUrl.php":
                return getProfilePictureUrl(params);
            case "updateProfilePictureUrl.php":
                return updateProfilePictureUrl(params);
            case "saveImage.php":
                return saveImage(params);
            case "updateUserLocation.php":
                return updateUserLocation(params);
            case "getUserLocation.php":
                return getUserLocation(params);
            default:
                return null;
        }
    }

    // Accounts

    private JSONObject login(List<String[]> params) throws JSONException {
        String email = param(params, "email");
        String password = param(params, "password");
        if (email == null || password == null) {
            return error(MISSING);
        }
        JSONObject user = userByEmail(email);
        if (user == null || !password.equals(user.optString("password"))) {
            return error("Login credentials are wrong. Please try again!");
        }
        return ok().put("user", userRow(user));
    }

    private JSONObject register(List<String[]> params) throws JSONException {
        String name = param(params, "name");
        String email = param(params, "email");
        String password = param(params, "password");
        if (name == null || email == null || password == null) {
            return error(MISSING);
        }
        if (userByEmail(email) != null) {
            return error("User already existed with " + email);
        }
        String uniqueId;
        do {
            uniqueId = UUID.randomUUID().toString().replace("-", "").substring(0, 13);
        } while (userByUniqueId(uniqueId) != null);
        String now = now();
        JSONObject user = new JSONObject()
                .put("id", nextId(users, "id"))
                .put("unique_id", uniqueId)
                .put("name", name)
                .put("email", email)
                .put("password", password)
                .put("created_at", now)
                .put("last_sync", now);
        users.add(user);
        return ok().put("user", userRow(user));
    }

    private JSONObject userSearch(List<String[]> params) throws JSONException {
        String search = param(params, "search");
        if (search == null) {
            return error(MISSING);
        }
        // SQL LIKE: % any run of characters, _ one character, case-insensitive.
        StringBuilder regex = new StringBuilder();
        for (char c : search.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        Pattern pattern = Pattern.compile(regex.toString(),
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
        JSONArray found = new JSONArray();
        for (JSONObject user : users) {
            if (pattern.matcher(user.optString("name")).matches()) {
                found.put(userRow(user));
            }
        }
        return ok().put("users", found);
    }

    // Online routes

    private JSONObject routes(List<String[]> params) throws JSONException {
        String uid = param(params, "uid");
        if (uid == null) {
            return error(MISSING);
        }
        JSONObject user = userByUniqueId(uid);
        JSONArray found = new JSONArray();
        for (JSONObject route : routes) {
            if (user != null && route.getInt("user_id") == user.getInt("id")) {
                found.put(new JSONObject()
                        .put("id", route.getInt("id"))
                        .put("routename", route.getString("routename"))
                        .put("latlng", route.getJSONArray("latlng")));
            }
        }
        if (found.length() == 0) {
            return error("No routes found");
        }
        return ok().put("routes", found);
    }

    private JSONObject deleteRoute(List<String[]> params) throws JSONException {
        Integer routeId = intParam(params, "routeId");
        if (routeId == null) {
            return error(MISSING).put("message", MISSING);
        }
        for (Iterator<JSONObject> it = routes.iterator(); it.hasNext(); ) {
            if (it.next().getInt("id") == routeId) {
                it.remove();
                return ok().put("message", "Route deleted");
            }
        }
        return error("Route not found").put("message", "Route not found");
    }

    // Friends

    private JSONObject addFriend(List<String[]> params) throws JSONException {
        Integer actionUser = intParam(params, "action_user");
        Integer user = intParam(params, "user");
        if (actionUser == null || user == null) {
            return error(MISSING);
        }
        if (userById(actionUser) == null || userById(user) == null) {
            return error("User not found");
        }
        JSONObject friendship = friendship(actionUser, user);
        String now = now();
        if (friendship == null) {
            friendships.add(new JSONObject()
                    .put("friendship_id", nextId(friendships, "friendship_id"))
                    .put("user_one_id", actionUser)
                    .put("user_two_id", user)
                    .put("status", 0)
                    .put("action_user_id", actionUser)
                    .put("created_at", now)
                    .put("updated_at", now));
        } else if (friendship.getInt("status") == DECLINED) {
            // The profile screen offers "add friend" again after a decline.
            friendship.put("status", 0).put("action_user_id", actionUser).put("updated_at", now);
        } else {
            return error("Friendship already exists");
        }
        return ok().put("message", "Friend request sent");
    }

    private JSONObject checkFriendship(List<String[]> params) throws JSONException {
        Integer user1 = intParam(params, "user1");
        Integer user2 = intParam(params, "user2");
        if (user1 == null || user2 == null) {
            return error(MISSING);
        }
        JSONObject friendship = friendship(user1, user2);
        if (friendship == null) {
            return error(NO_FRIENDSHIP);
        }
        return ok()
                .put("status", String.valueOf(friendship.getInt("status")))
                .put("action_user", String.valueOf(friendship.getInt("action_user_id")));
    }

    private JSONObject updateFriendshipStatus(List<String[]> params) throws JSONException {
        Integer user1 = intParam(params, "user1");
        Integer user2 = intParam(params, "user2");
        Integer status = intParam(params, "status");
        if (user1 == null || user2 == null || status == null) {
            return error(MISSING);
        }
        JSONObject friendship = friendship(user1, user2);
        if (friendship == null) {
            return error(NO_FRIENDSHIP);
        }
        friendship.put("status", status).put("action_user_id", user1).put("updated_at", now());
        return ok();
    }

    /** Every friendship row of the user, any status. */
    private JSONObject getFriends(List<String[]> params) throws JSONException {
        Integer id = intParam(params, "novi_id");
        if (id == null) {
            return error(MISSING);
        }
        JSONArray rows = new JSONArray();
        for (JSONObject friendship : friendships) {
            if (friendship.getInt("user_one_id") == id || friendship.getInt("user_two_id") == id) {
                rows.put(new JSONObject()
                        .put("friendship_id", friendship.getInt("friendship_id"))
                        .put("user_one_id", friendship.getInt("user_one_id"))
                        .put("user_two_id", friendship.getInt("user_two_id"))
                        .put("status", friendship.getInt("status"))
                        .put("action_user_id", friendship.getInt("action_user_id"))
                        .put("created_at", friendship.getString("created_at"))
                        .put("updated_at", friendship.getString("updated_at")));
            }
        }
        return ok().put("friends", rows);
    }

    /** The users with an accepted friendship (status 1) with the user. */
    private JSONObject getFriendsFromUser(List<String[]> params) throws JSONException {
        Integer id = intParam(params, "novi_id");
        if (id == null) {
            return error(MISSING);
        }
        JSONArray rows = new JSONArray();
        for (JSONObject friendship : friendships) {
            int one = friendship.getInt("user_one_id");
            int two = friendship.getInt("user_two_id");
            if (friendship.getInt("status") == 1 && (one == id || two == id)) {
                JSONObject friend = userById(one == id ? two : one);
                if (friend != null) {
                    rows.put(userRow(friend));
                }
            }
        }
        return ok().put("friends", rows);
    }

    /** A bare array of the user rows of the ids posted as "users"; no ids give []. */
    private JSONArray getMultipleFriends(List<String[]> params) throws JSONException {
        JSONArray rows = new JSONArray();
        for (String value : listParam(params, "users")) {
            try {
                JSONObject user = userById(Integer.parseInt(value.trim()));
                if (user != null) {
                    rows.put(userRow(user));
                }
            } catch (NumberFormatException e) {
                // not an id
            }
        }
        return rows;
    }

    // Profile pictures

    private JSONObject getProfilePictureUrl(List<String[]> params) throws JSONException {
        String uniqueId = param(params, "unique_id");
        if (uniqueId == null) {
            return error(MISSING);
        }
        JSONObject user = userByUniqueId(uniqueId);
        if (user == null) {
            return error("User not found");
        }
        return ok().put("picture_id", user.optString("picture_url", ""));
    }

    private JSONObject updateProfilePictureUrl(List<String[]> params) throws JSONException {
        String uniqueId = param(params, "unique_id");
        String url = param(params, "url");
        if (uniqueId == null || url == null) {
            return error(MISSING);
        }
        JSONObject user = userByUniqueId(uniqueId);
        if (user == null) {
            return error("User not found");
        }
        user.put("picture_url", url);
        return ok();
    }

    /** Keeps the base64 JPEG (line breaks allowed) and makes its address the user's picture. */
    private JSONObject saveImage(List<String[]> params) throws JSONException {
        String uniqueId = param(params, "user_unique_id");
        String image = param(params, "image");
        if (uniqueId == null || image == null) {
            return error(MISSING);
        }
        JSONObject user = userByUniqueId(uniqueId);
        if (user == null) {
            return error("User not found");
        }
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(image);
        } catch (IllegalArgumentException e) {
            bytes = new byte[0];
        }
        if (bytes.length == 0) {
            return error("Invalid image");
        }
        imageCount++;
        String name = uniqueId + "-" + imageCount + ".jpg";
        images.put(name, bytes);
        String pictureUrl = url() + "/images/" + name;
        user.put("picture_url", pictureUrl);
        return ok().put("picture_url", pictureUrl);
    }

    // Friends' locations

    private JSONObject updateUserLocation(List<String[]> params) throws JSONException {
        Double lat = doubleParam(params, "lat");
        Double lon = doubleParam(params, "lon");
        String uniqueId = param(params, "unique_id");
        if (lat == null || lon == null || uniqueId == null) {
            return error(MISSING);
        }
        if (userByUniqueId(uniqueId) == null) {
            return error("User not found");
        }
        locations.put(uniqueId, new JSONObject().put("lat", lat).put("lon", lon));
        return ok();
    }

    /** The location is sent as a string holding a JSON object. */
    private JSONObject getUserLocation(List<String[]> params) throws JSONException {
        String uniqueId = param(params, "unique_id");
        if (uniqueId == null) {
            return error(MISSING);
        }
        JSONObject location = locations.get(uniqueId);
        if (location == null) {
            return error("No location found");
        }
        return ok().put("location", location.toString());
    }

    // Notification service

    private JSONObject notifications(List<String[]> params) throws JSONException {
        Integer id = intParam(params, "id");
        if (id == null) {
            return error(MISSING);
        }
        JSONArray updates = new JSONArray();
        for (JSONObject notification : notifications) {
            if (notification.getInt("user_id") == id) {
                updates.put(new JSONObject()
                        .put("message", notification.getString("message"))
                        .put("sender", notification.getString("sender"))
                        .put("seen", notification.getInt("seen")));
            }
        }
        return ok().put("updates", updates);
    }

    // Places nearby search

    /** The places of the requested type, nearest to "location" (lat,lng) first. */
    private JSONObject nearbySearch(List<String[]> params) throws JSONException {
        // Unlike Google's Places nearby search, which answers REQUEST_DENIED without a valid key
        // and needs a radius unless rankby=distance is set, this stub reads only location and
        // type. So key, radius and rankby are ignored, and a matching place at any distance can be
        // returned.
        String location = param(params, "location");
        String type = param(params, "type");
        String[] parts = location == null ? new String[0] : location.split(",");
        final double lat;
        final double lng;
        try {
            lat = Double.parseDouble(parts[0].trim());
            lng = Double.parseDouble(parts[1].trim());
        } catch (RuntimeException e) {
            return new JSONObject().put("status", "INVALID_REQUEST").put("results", new JSONArray());
        }
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject place : places) {
            JSONArray types = place.optJSONArray("types");
            boolean matches = type == null;
            for (int i = 0; !matches && types != null && i < types.length(); i++) {
                matches = type.equals(types.getString(i));
            }
            if (matches) {
                found.add(place);
            }
        }
        final Map<JSONObject, Double> distances = new HashMap<>();
        for (JSONObject place : found) {
            distances.put(place, ValhallaRoute.distanceM(lat, lng, place.getDouble("lat"), place.getDouble("lng")));
        }
        // Results here always come nearest first, for every request. Google ranks by prominence
        // unless rankby=distance is asked for, so the order the app gets from the real service can
        // differ.
        Collections.sort(found, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Double.compare(distances.get(a), distances.get(b));
            }
        });
        // Every matching place comes back in one answer with no next_page_token. Each result
        // carries only name, place_id, vicinity and geometry.location. Google's service pages its
        // results at most 20 at a time and adds fields such as types and icon.
        JSONArray results = new JSONArray();
        for (JSONObject place : found) {
            JSONObject point = new JSONObject().put("lat", place.getDouble("lat")).put("lng", place.getDouble("lng"));
            results.put(new JSONObject()
                    .put("name", place.getString("name"))
                    .put("place_id", place.getString("place_id"))
                    .put("vicinity", place.optString("vicinity", ""))
                    .put("geometry", new JSONObject().put("location", point)));
        }
        return new JSONObject()
                .put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS")
                .put("results", results);
    }

    // Data helpers

    /** A user as every endpoint returns it: numeric id, the other fields as strings. */
    private static JSONObject userRow(JSONObject user) throws JSONException {
        JSONObject row = new JSONObject().put("id", user.getInt("id"));
        for (String field : USER_FIELDS) {
            row.put(field, user.optString(field, ""));
        }
        return row;
    }

    private JSONObject userById(int id) throws JSONException {
        for (JSONObject user : users) {
            if (user.getInt("id") == id) {
                return user;
            }
        }
        return null;
    }

    private JSONObject userByUniqueId(String uniqueId) {
        for (JSONObject user : users) {
            if (uniqueId.equals(user.optString("unique_id"))) {
                return user;
            }
        }
        return null;
    }

    private JSONObject userByEmail(String email) {
        for (JSONObject user : users) {
            if (email.equalsIgnoreCase(user.optString("email"))) {
                return user;
            }
        }
        return null;
    }

    /** The friendship between two users, in either order, or null. */
    private JSONObject friendship(int user1, int user2) throws JSONException {
        for (JSONObject friendship : friendships) {
            int one = friendship.getInt("user_one_id");
            int two = friendship.getInt("user_two_id");
            if ((one == user1 && two == user2) || (one == user2 && two == user1)) {
                return friendship;
            }
        }
        return null;
    }

    private static int nextId(List<JSONObject> rows, String field) throws JSONException {
        int max = 0;
        for (JSONObject row : rows) {
            max = Math.max(max, row.getInt(field));
        }
        return max + 1;
    }

    private static List<JSONObject> list(JSONObject data, String name) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray array = data.optJSONArray(name);
        for (int i = 0; array != null && i < array.length(); i++) {
            rows.add(array.getJSONObject(i));
        }
        return rows;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("error", false);
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("error", true).put("error_msg", message);
    }

    // Request helpers

    /** The name/value pairs of the query and the form body, in order. */
    private static List<String[]> params(String query, String form) {
        List<String[]> pairs = new ArrayList<>();
        for (String part : ((query == null ? "" : query) + "&" + form).split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int equals = part.indexOf('=');
            String name = equals < 0 ? part : part.substring(0, equals);
            String value = equals < 0 ? "" : part.substring(equals + 1);
            pairs.add(new String[]{URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8)});
        }
        return pairs;
    }

    /** The first non-empty value of name, or null. */
    private static String param(List<String[]> params, String name) {
        for (String[] pair : params) {
            if (pair[0].equals(name) && !pair[1].isEmpty()) {
                return pair[1];
            }
        }
        return null;
    }

    /** The values of a list parameter: name, name[] or name[index]. */
    private static List<String> listParam(List<String[]> params, String name) {
        List<String> values = new ArrayList<>();
        for (String[] pair : params) {
            if (pair[0].equals(name) || pair[0].startsWith(name + "[")) {
                values.add(pair[1]);
            }
        }
        return values;
    }

    private static Integer intParam(List<String[]> params, String name) {
        try {
            return Integer.valueOf(param(params, name).trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Double doubleParam(List<String[]> params, String name) {
        try {
            return Double.valueOf(param(params, name).trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    // Responses

    private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
