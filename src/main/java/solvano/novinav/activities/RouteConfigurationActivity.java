/*
 * Shows a saved route on a Mapbox map and offers start-point choices for it in a spinner. onCreate
 * initialises Mapbox, creates the map asynchronously and builds a Valhalla router whose travel
 * mode comes from the preferences. It then reads the route JSON from the "route" extra and has the
 * router fetch a route through its points. The map and the router's answer can arrive in either
 * order, and both share currentRoute and myMap, so whichever arrives second draws the line. Every
 * lifecycle callback is forwarded to the MapView.
 */
package solvano.novinav.activities;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationSource;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.services.android.telemetry.location.LocationEngineListener;
import com.mapzen.valhalla.HttpHandler;
import com.mapzen.valhalla.Route;
import com.mapzen.valhalla.RouteCallback;
import com.mapzen.valhalla.Router;
import com.mapzen.valhalla.ValhallaRouter;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import solvano.novinav.R;
import solvano.novinav.helpers.PermissionChecker;
import solvano.novinav.helpers.preferences.PreferenceHandler;
import solvano.novinav.helpers.route.AsyncPolylineCreator;

public class RouteConfigurationActivity extends Activity {

    private LocationEngineListener locationEngineListener;
    private LocationSource locationSource;
    private boolean locationListenerConnected = false;

    private MapView mapView;
    private MapboxMap myMap;

    /**
     * The last route returned by the router. onMapReady draws it when the route arrived before the
     * map.
     */
    private Route currentRoute;

    /**
     * Both flags are reset to false in each router callback.
     */
    private boolean arrived;
    private boolean isRouting;
    private Router mRouter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure_route);
        // Keeps the screen on while this activity is in the foreground.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Permissions are requested up front. enableLocation checks them again later, so if they
        // are denied the map only skips showing the user's location.
        checkAllPermissions();
        Mapbox.getInstance(this, getString(R.string.mapbox_api_key));
        createMapView(savedInstanceState);
        // Must come before setRoute, which calls clearLocations and fetch on mRouter.
        initRouter();
        setRoute();
    }

    /**
     * Each lifecycle callback below is passed to mapView, which the Mapbox MapView needs for its
     * rendering and resources.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map saves its own state into the bundle that createMapView later hands to
        // mapView.onCreate.
        mapView.onSaveInstanceState(outState);
    }

    private void checkAllPermissions(){
        PermissionChecker checker = new PermissionChecker();
        checker.checkNeededPermissions(this.getApplicationContext(), this);
    }

    private void createMapView(Bundle savedInstanceState){
        mapView = (MapView) findViewById(R.id.mapView);
        // Receives the saved bundle so the map can restore its previous state.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMap) {
                myMap = mapboxMap;
                enableLocation();
                // A route that came before the map is drawn now.
                if (currentRoute != null)
                    drawRoute(currentRoute);
            }
        });
    }

    // Enable location updates on the map if the permissions are granted
    private void enableLocation(){
        // Needs both location permissions and a ready map; otherwise it only logs and no user
        // location is shown.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && myMap != null){
            Log.e("trp", "starting location updates");
            locationEngineListener = new LocationEngineListener() {
                @Override
                public void onConnected() {
                    locationListenerConnected = true;
                }

                @Override
                public void onLocationChanged(Location location) {
                    // On every fix, the source and the my-location layer are set again, and camera
                    // tracking is kept when the user pans or zooms.
                    myMap.setLocationSource(locationSource);
                    myMap.setMyLocationEnabled(true);
                    myMap.getTrackingSettings().setDismissAllTrackingOnGesture(false);

                }
            };
            locationSource = LocationSource.getLocationEngine(this);
            // The listener is registered before the source is attached to the map.
            locationSource.addLocationEngineListener(locationEngineListener);
            myMap.setLocationSource(locationSource);
            myMap.setMyLocationEnabled(true);

        }else {
            Log.e("trp", " not starting location updates");

        }

    }

    /**
     * Expects a JSON object with "routename" and a "latlng" array of objects holding "lat" and
     * "lng". For example,
     * {"routename":"A","latlng":[{"lat":52.1,"lng":5.1},{"lat":52.2,"lng":5.2}]} sets the title to
     * A and sends two points. A JSON error outside the per-point try is logged, and nothing is
     * fetched.
     */
    private void setRoute(){
        String routeString = getIntent().getStringExtra("route");
        try {
            JSONObject routeObj = new JSONObject(routeString);
            setRouteName(routeObj.getString("routename"));
            // latlng is reparsed from its string form, so it may be either a JSON array or a
            // string that holds one.
            JSONArray latLngs = new JSONArray(routeObj.get("latlng").toString());
            // Removes points left over from earlier requests, so only this route's points are
            // sent.
            mRouter.clearLocations();
            for (Integer i = 0; i< latLngs.length(); i+=1) {
                JSONObject latLngObj = new JSONObject(latLngs.get(i).toString());
                try {
                    String strLat = latLngObj.get("lat").toString();
                    String strLon = latLngObj.get("lng").toString();

                    // Points are added in list order as "through" locations. A point without lat
                    // or lng is logged and skipped, and the others are still used.
                    mRouter.setLocationWithType(new double[]{Double.parseDouble(strLat), Double.parseDouble(strLon)}, "through");
                }catch (JSONException e){
                    Log.e("", e.getMessage());
                }

            }

            // Asynchronous: the answer arrives in the RouteCallback set up in initRouter.
            mRouter.fetch();

        }catch (JSONException e){
            Log.e("trp", e.getMessage());

        }

    }

    private void setRouteName(String routeName){
        TextView txt = findViewById(R.id.conf_routeName);
        txt.setText(routeName);
    }

    private void initRouter(){
        // The router is built only once. Its callback shares currentRoute and myMap with
        // onMapReady.
        if(mRouter == null){
            try{
                mRouter = new ValhallaRouter()
                        .setDriving()
                        .setHttpHandler(new HttpHandler())
                        .setCallback(new RouteCallback() {
                            @Override public void success(@NotNull Route route) {
                                isRouting = false;
                                arrived = false;
                                currentRoute = route;
                                // Until the map is ready, onMapReady draws it.
                                if (myMap != null)
                                    drawRoute(route);
                                // The start choices appear only after a route has been found.
                                setStartSpinner();
                            }

                            @Override public void failure(int statusCode, @NotNull String message) {
                                isRouting = false;
                                arrived = false;
                                // If showing the router's message fails, the exception's own
                                // message is shown instead.
                                try{
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                }catch (Exception e){
                                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                                }

                            }
                        });
            }catch (Exception e){
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
            // The stored preference overrides the driving mode set during construction.
            setRouteMode(mRouter);

        }

    }

    private void setRouteMode(Router valhallaRouter){
        PreferenceHandler preferenceHandler = new PreferenceHandler();
        String routeMode = preferenceHandler.getRouteStyle(getApplicationContext());
        // Any style other than mode_car, mode_bicycle or mode_walking leaves the mode unchanged,
        // which is driving from initRouter.
        switch (routeMode){
            case "mode_car":
                valhallaRouter.setDriving();
                break;
            case "mode_bicycle":
                valhallaRouter.setBiking();
                break;
            case "mode_walking":
                valhallaRouter.setWalking();
        }

    }

    private void drawRoute(Route route){
        // All existing annotations are removed first, so only this route's line remains.
        myMap.clear();
        AsyncPolylineCreator polylineCreator = new AsyncPolylineCreator();
        polylineCreator.setOnfinishedListener(new AsyncPolylineCreator.OnFinishedListener() {
            @Override
            public void onSucces(PolylineOptions polylineOptions) {
                // When the polyline is ready, it is drawn with a fixed colour and width 6. The
                // camera then eases to fit every point, padded 100 on the left and right, 350 at
                // the top and 450 at the bottom.
                polylineOptions.color(Color.parseColor("#1ac6ff"))
                        .width(6);
                myMap.addPolyline (polylineOptions);
                LatLngBounds.Builder builder = new LatLngBounds.Builder()
                        .includes(polylineOptions.getPoints());
                LatLngBounds bounds = builder.build();
                myMap.easeCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100, 350, 100,450));

            }

            @Override
            public void onError(String errorMessage) {
                // A failed conversion only shows a toast; the cleared map stays empty.
                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
            }
        });
        polylineCreator.execute(route);
    }

    private void setStartSpinner(){
        // Four fixed choices, with spinner_test as the closed view and novinav_spinner for the
        // drop-down rows.
        Spinner spr = findViewById(R.id.conf_start_spinner);
        ArrayList<String> list = new ArrayList<>();
        list.add("Start of the route");
        list.add("End of the route");
        list.add("Closest point on the route");
        list.add("Choose a point on the route");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_test, list);
        adapter.setDropDownViewResource(R.layout.novinav_spinner);
        spr.setAdapter(adapter);
    }

    private void setEndSpinner(){
        // The end spinner gets the same four choices and layouts as the start spinner.
        Spinner spr = findViewById(R.id.conf_end_spinner);
        ArrayList<String> list = new ArrayList<>();
        list.add("Start of the route");
        list.add("End of the route");
        list.add("Closest point on the route");
        list.add("Choose a point on the route");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_test, list);
        adapter.setDropDownViewResource(R.layout.novinav_spinner);
        spr.setAdapter(adapter);
    }
}
