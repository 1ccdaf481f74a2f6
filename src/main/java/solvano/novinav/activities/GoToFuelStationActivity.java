/*
 * Works as a chain that starts when the map is ready: it draws the incoming route, centres on the
 * lat, lng and bearing extras, shows a loading dialog and queries nearby gas stations. Every
 * station position found starts its own asynchronous Valhalla request. Each returned route is
 * appended to fuelStationRoutes, the list is re-sorted, the map is cleared and redrawn and the
 * spinner is rebuilt, so the order settles only after the last reply. The spinner position indexes
 * the sorted list both for drawing and for the Load button, which does nothing until at least one
 * route exists.
 */
package solvano.novinav.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapzen.model.ValhallaLocation;
import com.mapzen.valhalla.HttpHandler;
import com.mapzen.valhalla.Route;
import com.mapzen.valhalla.RouteCallback;
import com.mapzen.valhalla.Router;
import com.mapzen.valhalla.ValhallaRouter;

import cz.msebera.android.httpclient.Header;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

import solvano.novinav.R;
import solvano.novinav.helpers.MyDistanceFormatter;
import solvano.novinav.helpers.route.PolylineCreator;
import solvano.novinav.helpers.url.URLConfig;

/**
 * Draws the route passed in as "route" in blue and asks the Places Nearby Search for the closest
 * gas stations, of which at most the first 10 are kept. Each station is routed separately with
 * Valhalla. The routes are listed in a spinner ordered by driving distance, and the chosen
 * station's lat/lng is returned with RESULT_FUEL_STATION_PICKED.
 */
public class GoToFuelStationActivity extends Activity{

    /**
     * Hex colours read by Color.parseColor: blue for the route passed in, gray for stations not
     * selected, violet for the selected one.
     */
    private static String ROUTE_BLUE="#1ac6ff";
    private static String ROUTE_GRAY="#696969";
    private static String ROUTE_VIOLET="#8A2BE2";
    private MapView mapView;
    private MapboxMap mMap;
    /**
     * Built from the lat, lng and bearing extras; missing extras default to 0.0.
     */
    private Location myLocation;
    /**
     * Station positions in the order of the places reply; used only to frame the camera and not
     * reordered when routes are sorted.
     */
    private ArrayList<LatLng> fuelStationList;
    /**
     * Routes in arrival order until sortFuelStations orders them by distance; index 0 is then the
     * shortest and matches spinner position 0.
     */
    private ArrayList<Route> fuelStationRoutes;
    private Route currentRoute;
    private Spinner spinner;
    private SpotsDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_fuel_station);
        Mapbox.getInstance(this, getString(R.string.mapbox_api_key));

        createMapView(savedInstanceState);
    }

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
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Creates the MapView
     *
     * @param savedInstanceState Saved instance state
     */

    private void createMapView(Bundle savedInstanceState) {
        mapView = (MapView) findViewById(R.id.changePointMapView);
        // The MapView must receive each lifecycle call of the activity, which the overrides above
        // forward to it.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMap) {
                mMap = mapboxMap;
                mMap.setMyLocationEnabled(true);

                Intent intent=getIntent();
                String routeAsString = intent.getStringExtra("route");
                // Without a route extra only the station routes are drawn; currentRoute stays null
                // and drawFuelStations skips the blue route.
                if(routeAsString != null) {
                    currentRoute = new Route(routeAsString);
                    drawRouteOnMap(currentRoute,ROUTE_BLUE);
                }

                myLocation = new Location("");
                myLocation.setLatitude(intent.getDoubleExtra("lat",0.0));
                myLocation.setLongitude(intent.getDoubleExtra("lng",0.0));
                myLocation.setBearing(intent.getFloatExtra("bearing",0.0f));

                // Zoom 14 centres on the passed location until sortFuelStations eases the camera
                // to the stations' bounds.
                mMap.setCameraPosition(new CameraPosition.Builder()
                        .target(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()))
                        .zoom(14)
                        .build());

                // Both lists are created here, before the nearby search starts, because the
                // response and routing callbacks append to them.
                fuelStationList = new ArrayList<>();
                fuelStationRoutes = new ArrayList<>();

                getClosestFuelStations(myLocation);
                setLoadButon();
            }
        });
    }

    private void drawRouteOnMap(Route route, final String color){
        PolylineCreator polylineCreator = new PolylineCreator();
        polylineCreator.setPolyLineCreatorListener(new PolylineCreator.PolylineCreatorListener() {
            @Override
            public void onPolylineReady(PolylineOptions polyLineOptions) {
                // Polylines arrive through this listener; while mMap is still null the line is not
                // drawn.
                if(mMap != null) {
                    mMap.addPolyline(polyLineOptions
                            .color(Color.parseColor(color))
                            .width(6));
                }

            }
        });
        polylineCreator.getPolyline(route);
    }

    private void getClosestFuelStations(Location myLocation){
        showLoading();
        String request = URLConfig.URL_PLACES_NEARBY_SEARCH;
        // The query asks for results ranked by distance from the given point and limited to gas
        // stations.
        request += "location="+ Double.toString(myLocation.getLatitude())+","+ Double.toString(myLocation.getLongitude());
        request += "&rankby=distance";
        request += "&type=gas_station";
        request += "&key=YOUR_GOOGLE_PLACES_API_KEY";
        // Only the part before &key= is logged, so the key is left out of the log line.
        Log.d("request = ",request.substring(0, request.indexOf("&key=")));
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.get(getApplicationContext(), request, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                hideLoading();
                Log.d("response=", new String(responseBody));
                try{

                    JSONObject responseObject = new JSONObject(new String(responseBody));
                    Log.d("fuel stations = ", responseObject.get("results").toString());
                    JSONArray fuelStations = new JSONArray(responseObject.getString("results"));
                    Log.d("number fuel stations = ", Integer.toString(fuelStations.length()));
                    // At most ten stations are taken: a reply with 25 results routes the first
                    // ten, one with 3 routes all three; the loop also stops at a null entry.
                    for(int i=0; i<10 && i<fuelStations.length(); i++) {
                        if(fuelStations.get(i)!=null) {
                            JSONObject geometry = fuelStations.getJSONObject(i).getJSONObject("geometry");
                            JSONObject location = geometry.getJSONObject("location");
                            double lat = location.getDouble("lat");
                            double lng = location.getDouble("lng");
                            LatLng fuelLoc = new LatLng(lat, lng);
                            fuelStationList.add(fuelLoc);
                            // Each station gets its own request, so up to ten routing replies may
                            // arrive in any order.
                            routeTo(myLocation, fuelLoc);
                        }
                        else
                            break;
                    }

                }catch (Exception e){
                    // A parsing error shows its message; stations read before the failing entry
                    // have already been sent for routing.
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), e.getMessage(),Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                hideLoading();
                Toast.makeText(getApplicationContext(), "There was an error loading the fuel stations!"
                        ,Toast.LENGTH_LONG).show();
            }

        });
    }

    private void routeTo(Location startLoc, LatLng fuelLoc){
        try {

            Router fuelRouter = new ValhallaRouter()
                    .setDriving()
                    .setHttpHandler(new HttpHandler())
                    .setCallback(new RouteCallback() {

                        @Override
                        public void success(@NotNull Route route) {

                            LatLng location = new LatLng(route.getAccurateEndPoint().getLatitude(),
                                    route.getAccurateEndPoint().getLongitude());
                            // The marker takes the route's arrival index, but sortFuelStations
                            // right after clears the map and redraws every marker with its sorted
                            // index.
                            placeFuelStationMarker(location, fuelStationRoutes.size());
                            fuelStationRoutes.add(route);
                            sortFuelStations();
                        }

                        @Override
                        public void failure(int statusCode, @NotNull String message) {
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        }
                    });

            // The first location, with the bearing, is the start; the second is the station as
            // destination.
            fuelRouter.setLocation(new double[]{startLoc.getLatitude(), startLoc.getLongitude()}, startLoc.getBearing());
            fuelRouter.setLocation(new double[]{fuelLoc.getLatitude(), fuelLoc.getLongitude()});
            fuelRouter.fetch();

        } catch (Exception e) {
            // An error while building or starting one request shows its message; requests for the
            // other stations go on.
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    private void placeFuelStationMarker(LatLng location, int index) {
        IconFactory iconFactory = IconFactory.getInstance(getApplicationContext());
        Icon icon = iconFactory.fromResource(R.mipmap.fuel_pump);

        // Snippet and title carry the index that matches the spinner labels, e.g. "Fuel station
        // 2".
        MarkerViewOptions markerViewOptions = new MarkerViewOptions()
                .position(location)
                .snippet(Integer.toString(index))
                .title("Fuel station " + Integer.toString(index))
                .icon(icon);

        mMap.addMarker(markerViewOptions);
    }

    private void sortFuelStations(){
        if(this.fuelStationRoutes!=null && this.fuelStationRoutes.size()>0) {
            // Sorting on every arrival keeps index 0 the shortest route found so far, which is
            // drawn as the selection.
            Collections.sort(this.fuelStationRoutes, new RouteLengthComparator());

            drawFuelStations(0);

            // The bounds cover every station found by the search, including those whose route has
            // not arrived yet, but not the current location.
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder().includes(this.fuelStationList);
            LatLngBounds bounds = boundsBuilder.build();
            // Padding is left, top, right, bottom in pixels, leaving more room at the top (350)
            // and bottom (450) than at the sides (100).
            mMap.easeCamera(CameraUpdateFactory.newLatLngBounds(bounds,
                    100,350,100,450));
            setSpinner(this.fuelStationRoutes);
        }
    }

    private void setSpinner(ArrayList<Route> routes){
        spinner = (Spinner) findViewById(R.id.spinner);
        // Choosing an entry redraws the map with that route as the selection.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                drawFuelStations(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        List<String> distanceList = new ArrayList<String>();
        // Labels use each route's sorted position, so entry i describes fuelStationRoutes.get(i),
        // e.g. "Fuel station 0 = " followed by the shortest distance in km.
        for(Route route : routes){
            distanceList.add("Fuel station "+Integer.toString(routes.indexOf(route))+
                    " = " + MyDistanceFormatter.formatDistanceToKM(route.getTotalDistance()));
        }
        ArrayAdapter<String> distanceAdapter = new ArrayAdapter<String>(
                this,
                R.layout.support_simple_spinner_dropdown_item,
                distanceList
        );
        distanceAdapter.setDropDownViewResource(R.layout.novinav_spinner);
        spinner.setAdapter(distanceAdapter);
    }

    private void drawFuelStations(int selected){
        // Clearing removes every polyline and marker, including the blue route, so all of them are
        // drawn again below.
        mMap.clear();

        for(Route route: fuelStationRoutes){
            // Compares by reference, so every route except the selected one is drawn gray with its
            // marker.
            if(fuelStationRoutes.get(selected)!=route){
                drawRouteOnMap(route, ROUTE_GRAY);
                ValhallaLocation end = route.getAccurateEndPoint();
                placeFuelStationMarker(new LatLng(end.getLatitude(), end.getLongitude()), fuelStationRoutes.indexOf(route));
            }
        }

        if(currentRoute!=null)
            drawRouteOnMap(currentRoute, ROUTE_BLUE);

        // The selected route gets the violet line and its own marker.
        Route selectedRoute = fuelStationRoutes.get(selected);
        drawRouteOnMap(selectedRoute, ROUTE_VIOLET);
        ValhallaLocation end = selectedRoute.getAccurateEndPoint();
        placeFuelStationMarker(new LatLng(end.getLatitude(), end.getLongitude()),selected);
    }

    private void setLoadButon(){
        Button button = (Button) findViewById(R.id.btnLoad);
        button.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                // The spinner position indexes fuelStationRoutes directly, because the spinner
                // labels were built from that same sorted list. The spinner exists once at least
                // one route has arrived; until then there is nothing to load.
                if (spinner == null)
                    return;
                // The routed end point is what is returned, not the position from the places
                // reply.
                Route selected = fuelStationRoutes.get(spinner.getSelectedItemPosition());
                ValhallaLocation selectedLoc = selected.getAccurateEndPoint();
                Intent intent = new Intent();
                intent.putExtra("lat", selectedLoc.getLatitude());
                intent.putExtra("lng" , selectedLoc.getLongitude());
                // The chosen station goes back to the caller as lat and lng under
                // RESULT_FUEL_STATION_PICKED.
                setResult(StaticCodes.RESULT_FUEL_STATION_PICKED,intent);
                finish();
            }
        });
    }

    private void showLoading(){
        // A new dialog is made on every call and stored in progressDialog for hideLoading; it sits
        // at the bottom of the screen and a touch outside closes it.
        progressDialog = new SpotsDialog(this, R.style.SpotsFuel);
        progressDialog.setCanceledOnTouchOutside(true);

        if(progressDialog.getWindow()!=null){
            progressDialog.getWindow().setGravity(Gravity.BOTTOM);
        }

        progressDialog.show();
    }

    private void hideLoading(){
        // Called on both outcomes of the nearby search, after showLoading has created the dialog.
        progressDialog.hide();
    }

    /**
     * Sorts routes in ascending order of total distance, so the shorter route comes first.
     */
    private class RouteLengthComparator implements Comparator<Route>
    {
        @Override
        public int compare(Route route1, Route route2)
        {
            // Subtracting total distances gives a negative value when route1 is shorter, e.g. 1500
            // and 3200 give -1700, so the 1500 route comes first.
            return route1.getTotalDistance()-route2.getTotalDistance();
        }
    }
}
