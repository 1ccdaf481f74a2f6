// Stand-in for the Valhalla routing client's ValhallaRouter (com.mapzen): no served release of the
// client has the form this app calls (setLocationWithType, setLocation(double[], float),
// failure(int, String)). It posts a Valhalla route request to HttpHandler.endpoint + "route".
package com.mapzen.valhalla;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Builds a Valhalla route request from the locations and costing set, sends it on a background
 * thread and calls the callback on the main thread.
 */
public class ValhallaRouter implements Router {

    private static final String COSTING_DRIVING = "auto";
    private static final String COSTING_BIKING = "bicycle";
    private static final String COSTING_WALKING = "pedestrian";
    private static final String TYPE_BREAK = "break";

    private String costing = COSTING_DRIVING;
    private RouteCallback callback;
    private JSONArray locations = new JSONArray();

    public ValhallaRouter() {}

    @Override
    public Router setDriving() {
        costing = COSTING_DRIVING;
        return this;
    }

    @Override
    public Router setBiking() {
        costing = COSTING_BIKING;
        return this;
    }

    @Override
    public Router setWalking() {
        costing = COSTING_WALKING;
        return this;
    }

    /**
     * The handler only carries the static endpoint setting, which fetch reads, so it is not kept.
     */
    @Override
    public Router setHttpHandler(HttpHandler httpHandler) {
        return this;
    }

    @Override
    public Router setCallback(RouteCallback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void clearLocations() {
        locations = new JSONArray();
    }

    @Override
    public void setLocation(double[] point) {
        addLocation(point, TYPE_BREAK, null);
    }

    @Override
    public void setLocation(double[] point, float heading) {
        addLocation(point, TYPE_BREAK, heading);
    }

    @Override
    public void setLocationWithType(double[] point, String type) {
        addLocation(point, type, null);
    }

    /**
     * The request is built now, so later changes to the locations do not affect it.
     */
    @Override
    public void fetch() {
        final String request = buildRequest();
        final String address = HttpHandler.endpoint + "route";
        final RouteCallback routeCallback = callback;
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {
            @Override
            public void run() {
                int status = -1;
                Route route = null;
                String message = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = connection.getOutputStream();
                    out.write(request.getBytes(StandardCharsets.UTF_8));
                    out.close();

                    status = connection.getResponseCode();
                    if (status == HttpURLConnection.HTTP_OK) {
                        route = new Route(readAll(connection.getInputStream()));
                    } else {
                        message = errorMessage(readAll(connection.getErrorStream()),
                                connection.getResponseMessage());
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    // No answer (status -1), or an answer that could not be read as a route.
                    message = e.getMessage() != null ? e.getMessage() : e.toString();
                }

                final Route result = route;
                final int statusCode = status;
                final String failureMessage = message;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            routeCallback.success(result);
                        } else {
                            routeCallback.failure(statusCode, failureMessage);
                        }
                    }
                });
            }
        }).start();
    }

    private void addLocation(double[] point, String type, Float heading) {
        try {
            JSONObject location = new JSONObject();
            location.put("lat", point[0]);
            location.put("lon", point[1]);
            location.put("type", type);
            if (heading != null) {
                location.put("heading", heading);
            }
            locations.put(location);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private String buildRequest() {
        try {
            JSONObject request = new JSONObject();
            request.put("locations", locations);
            request.put("costing", costing);
            request.put("directions_options", new JSONObject().put("units", "kilometers"));
            return request.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The "error" text of a Valhalla error answer, else the answer itself, else the HTTP reason.
     */
    private static String errorMessage(String answer, String reason) {
        try {
            return new JSONObject(answer).getString("error");
        } catch (JSONException e) {
            if (!answer.isEmpty()) {
                return answer;
            }
            return reason != null ? reason : "Routing failed";
        }
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        while ((read = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
        }
        in.close();
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
