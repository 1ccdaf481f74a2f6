/*
 * Runs the main riding screen: a map that follows the device location, a route planner that turns
 * picked places, saved routes, GPX files and menu choices into routes, and spoken turn prompts
 * while a route is ridden. Each location fix arrives through the map's location listener. That
 * listener updates speed and camera tilt, drives instruction and off-route handling while onRoute
 * is set, logs the point above walking speed and syncs positions with a server. Every route
 * request ends in the router callback, which stores currentRoute, rebuilds waypointList and draws
 * markers and the polyline. The preview state (onRoutePrep) turns into riding (onRoute) when start
 * is pressed, or whenever setSettings runs with a route set. Preferences are re-read by
 * setSettings on start, resume, permission results and every returned activity result, and the
 * map-dependent setup waits for onMapReady.
 */
package solvano.novinav.activities;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.TrackingSettings;
import com.mapbox.services.android.location.LostLocationEngine;
import com.mapbox.services.android.telemetry.location.LocationEngine;
import com.mapbox.services.android.telemetry.permissions.PermissionsListener;
import com.mapbox.services.android.telemetry.permissions.PermissionsManager;
import com.mapzen.model.ValhallaLocation;
import com.mapzen.valhalla.HttpHandler;
import com.mapzen.valhalla.Instruction;
import com.mapzen.valhalla.Route;
import com.mapzen.valhalla.RouteCallback;
import com.mapzen.valhalla.Router;
import com.mapzen.valhalla.ValhallaRouter;

import cz.msebera.android.httpclient.Header;

import dmax.dialog.SpotsDialog;

import io.ticofab.androidgpxparser.parser.GPXParser;
import io.ticofab.androidgpxparser.parser.domain.Gpx;
import io.ticofab.androidgpxparser.parser.domain.WayPoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import me.grantland.widget.AutofitHelper;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import solvano.novinav.R;
import solvano.novinav.helpers.MyDistanceFormatter;
import solvano.novinav.helpers.NoviAnimations;
import solvano.novinav.helpers.PermissionChecker;
import solvano.novinav.helpers.TimeFormatter;
import solvano.novinav.helpers.VibrationHandler;
import solvano.novinav.helpers.database.SQLDatabaseHandler;
import solvano.novinav.helpers.database.SessionManager;
import solvano.novinav.helpers.leanAngle.LeanAngleHandler;
import solvano.novinav.helpers.leanAngle.leanAngleGauge;
import solvano.novinav.helpers.media.AudioHandler;
import solvano.novinav.helpers.media.ChoiceButtonHandler;
import solvano.novinav.helpers.notifications.NotificationHandler;
import solvano.novinav.helpers.preferences.PreferenceHandler;
import solvano.novinav.helpers.route.DistanceCalculator;
import solvano.novinav.helpers.route.LocationSnapper;
import solvano.novinav.helpers.route.OfflineRoutesHandler;
import solvano.novinav.helpers.route.RouteHandler;
import solvano.novinav.helpers.url.URLConfig;

public class MainActivity extends AppCompatActivity implements PermissionsListener
{
    /**
     * Single router shared by every route request; its success and failure callbacks, set once in
     * createMyValhallaRouter, are where all fetched routes arrive, and each request path calls
     * clearLocations before adding its own points and calling fetch.
     */
    private Router myValhallaRouter;
    private leanAngleGauge leanAngleGauge;
    private List<Place> placeList;
    /**
     * True while a route is being ridden: location fixes then go to updateInstructions and
     * checkDistanceToNextWaypoint instead of only setSpeed. Set by the start button and by
     * setRoute whenever currentRoute is not null, and cleared by back handling.
     */
    private boolean onRoute;
    /**
     * Preview state between drawing a route and pressing start; back clears the route while it is
     * set, and the zoom listener ignores camera moves during it so fitting the route on screen is
     * not saved as the zoom preference.
     */
    private boolean onRoutePrep;
    /**
     * Guard read by calculateRoute, which sends a request only while this is false; both router
     * callbacks and the saved-route path clear it.
     */
    private boolean routing;
    private Route currentRoute;
    private MapView mapView;
    /**
     * Route points as Play Services LatLng, replaced by extractWaypoints on each route and
     * appended to by place picks; routeToStart sends all of them and checkDistanceToNextWaypoint
     * consumes its head.
     */
    private ArrayList<com.google.android.gms.maps.model.LatLng> waypointList;
    private MapboxMap mapboxMap;
    private HashMap<String,String> userData;
    /**
     * Restored from the zoom preference in onCreate, moved by one step per zoom button press and,
     * through the camera listener, updated only by touch-driven zoom changes.
     */
    private Double lastZoom = 12.0;
    /**
     * Tilt applied together with the zoom in setZoom; setTiltPref sets it to 50 or 0.
     */
    private Double lastTilt = 0.0;
    /**
     * Keeps at most one location upload in flight: set before the POST and cleared in both
     * response handlers.
     */
    private boolean updatingLocation = false;
    /**
     * Same single-request guard for downloading the shared location.
     */
    private boolean gettingLocations = false;
    /**
     * Set once the current instruction's integer type reaches the arrival value; while set, losing
     * the route shows no off-route handling, and every new route clears it.
     */
    private boolean arrived = false;
    /**
     * Arms rerouting: the first failed snap after a new route or a successful snap only clears
     * this flag, and the next failure reroutes.
     */
    private boolean firstTimeNotSnapped = true;
    /**
     * True from any map touch until a finishing ACTION_UP while panels are faded out; the camera
     * listener saves zoom only while it holds.
     */
    private boolean touching = false;
    /**
     * Gates both routeToStart and automatic rerouting after a failed snap.
     */
    private boolean allowedToRouteToStart = true;
    /**
     * Last point written to the location log, used by logLocation to skip points within 1 m of it;
     * both logLocation and LocationLogger write it.
     */
    private Location lastLoggedLocation;
    private SessionManager sessionManager;
    private SQLDatabaseHandler userDB;
    private PreferenceHandler preferenceHandler = new PreferenceHandler();
    /**
     * Speech engine, replaced by initTTS, drawRoute and convertTextToSpeech; each replacement
     * shuts the previous engine down first.
     */
    private TextToSpeech tts = null;
    /**
     * Set from the engine's init callback, so it stays false until an engine has reported success;
     * updateInstructions speaks only while it is true and otherwise starts a new engine.
     */
    private boolean ttsInitialized = false;
    private AudioHandler audioHandler;
    /**
     * Instruction object seen on the last snapped fix; when the route returns a different one, the
     * three prompt flags below are cleared.
     */
    private Instruction currentInstruction = null;
    /**
     * Each prompt flag lets its announcement (1 km, 500 m, now) be spoken at most once per
     * instruction.
     */
    private boolean instruction1000M;
    private boolean instruction500M;
    private boolean instructionNow;
    /**
     * Preference-driven switches; they stay false until their preference reads "enabled".
     */
    private boolean allowedToTilt;
    private boolean allowedToReroute;
    private boolean allowedToUpdateFriendLocations;
    /**
     * Keeps a single LocationSnapper running: set when one starts and cleared in both of its
     * callbacks.
     */
    private boolean snapping;
    private NoviAnimations noviAnimations;
    private Location myLocation;
    /**
     * Accurate start point of the current route; checkDistanceToNextWaypoint compares the head of
     * waypointList with it until the start has been passed.
     */
    private ValhallaLocation startLocation;
    private VibrationHandler vibrationHandler;
    private LeanAngleHandler leanAngleHandler;
    private NotificationHandler notificationHandler;
    private SpotsDialog progressDialog;
    /**
     * Once true, checkDistanceToNextWaypoint measures against the head of waypointList instead of
     * startLocation.
     */
    private boolean startLocationPassed = false;
    private String TAG = this.getClass().getSimpleName();
    private ChoiceButtonHandler choiceButtonHandler;

    /**
     * Shared calculator created in onCreate for the per-fix waypoint checks and log spacing;
     * checkDistanceToStart creates its own instance.
     */
    private DistanceCalculator distanceCalculator;

    // view objects
    private TextView txtInstruction;
    private TextView txtInstructionDistance;
    private TextView txtRemainingDistance;
    private TextView txtSpeed;

    /**
     * Setup order matters: the Mapbox instance must exist before setContentView inflates the
     * MapView, createMapView must assign mapView before initTouchListener attaches to it, and
     * createAllButtons creates choiceButtonHandler, which the touch listener reads.
     * initLeanAngleListener assigns leanAngleGauge, which the location listener and vote buttons
     * read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        checkAllPermissions();
        Mapbox.getInstance(this, getString(R.string.mapbox_api_key));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);

        createPreferenceHandler();
        lastZoom = preferenceHandler.getZoomPref(getApplicationContext());
        createMapView(savedInstanceState);
        createAllButtons();
        createMyValhallaRouter();
        initTouchListener();
        initVibrationHandler();
        initDistanceCalculator();
        initTTS();
        initLeanAngleListener();
    }

    /**
     * refreshUserSession creates sessionManager and userDB, which the menu button, location sync
     * and logging read, before setSettings applies the stored preferences.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        mapView.onStart();
        refreshUserSession();
        setSettings();
    }

    /**
     * Preferences are re-applied on every resume, so choices made in other screens take effect on
     * return.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        mapView.onResume();
        setSettings();
    }

    /**
     * The speech engine is shut down while paused; drawRoute and convertTextToSpeech create fresh
     * engines later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        mapView.onPause();
        if (tts != null )
        {
            tts.stop();
            tts.shutdown();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        mapView.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Stops the vibration and lean sensors started in onCreate.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mapView.onDestroy();
        vibrationHandler.stop();
        leanAngleHandler.stop();
    }

    /**
     * enableLocationPlugin runs once for each granted entry; it rechecks that all location
     * permissions are held and the map exists, and requests permissions again otherwise.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        setSettings();
        for (int perm : grantResults)
        {
            if (perm == PackageManager.PERMISSION_GRANTED)
            {
                enableLocationPlugin();
            }
        }
    }

    /**
     * Back acts in three ways: during the preview it discards the route at once, while riding it
     * asks for confirmation first, and otherwise it only clears placeList. The default back
     * handling is never called, so back never closes this screen.
     */
    @Override
    public void onBackPressed()
    {
        if (placeList != null)
        {
            placeList.clear();

        }
        if (onRoutePrep)
        {
            mapboxMap.clear();
            onRoutePrep = false;
            // setRoute may have switched to riding mode when the screen resumed during the preview.
            onRoute = false;
            waypointList.clear();
            currentRoute = null;
            this.findViewById(R.id.routeLayout).setVisibility(View.GONE);
            this.findViewById(R.id.autoCompleteLayout).setVisibility(View.GONE);
            this.findViewById(R.id.layBottomButtonLayout).setVisibility(View.VISIBLE);
            this.findViewById(R.id.btnSearchPlace).setVisibility(View.VISIBLE);
        }
        else if (onRoute)
        {
            // Confirming clears the map, the waypoints and the route and hides the instruction
            // bar; placeList was already cleared before the dialog opened.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Do you want to cancel your route?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    onRoute = false;
                    mapboxMap.clear();
                    waypointList.clear();
                    currentRoute = null;
                    findViewById(R.id.topLayout).setVisibility(View.GONE);
                    txtRemainingDistance.setText("");
                }
            });

            builder.setNegativeButton("No", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                }
            });

            builder.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.e("activityResult", Integer.toString(requestCode) + " " + Integer.toString(resultCode)) ;
        // For the menu, the result code chooses the action: RESULT_LOCAL_ROUTE carries a saved
        // route, RESULT_ONLINE_ROUTE a JSON list of points, RESULT_SKIP_WAYPOINT a reroute that
        // skips the next waypoint, RESULT_CODE_GPX a file path and RESULT_FUEL_STATION_PICKED a
        // point to add.
        if (requestCode == StaticCodes.REQUEST_MENU_CODE && resultCode == StaticCodes.RESULT_LOCAL_ROUTE)
        {
            // A saved route string is rebuilt locally and handled like a router success without a
            // network request; the preview layout is shown only when not riding, so a route loaded
            // while riding replaces the current one in place.
            OfflineRoutesHandler offlineRoutesHandler = new OfflineRoutesHandler();
            Route route = offlineRoutesHandler.readRoute(data.getStringExtra("route"));
            currentRoute = route;
            arrived = false;
            if (!onRoute)
            {
                setRouteLayout(route);
            }
            drawRoute(route);
            routing = false;
            firstTimeNotSnapped = true;
            extractWaypoints(route);
            // The distance to the start is checked here even while riding, whereas the router
            // callback checks it only when not riding.
            checkDistanceToStart(route);
        }
        else if (requestCode == StaticCodes.REQUEST_MENU_CODE && resultCode == StaticCodes.RESULT_ONLINE_ROUTE)
        {
            try
            {
                // Expects {"latlng":[{"lat":..,"lng":..},...]}; each entry becomes a through point
                // in order. An entry without lat or lng is logged and skipped, while a malformed
                // outer object is shown as a toast and no request is sent.
                JSONObject obj = new JSONObject(data.getStringExtra("route"));
                JSONArray latLngArray = new JSONArray(obj.get("latlng").toString());
                myValhallaRouter.clearLocations();
                for (Integer i = 0; i < latLngArray.length(); i++)
                {
                    JSONObject latLngObj = new JSONObject(latLngArray.get(i).toString());
                    try
                    {
                        String strLat = latLngObj.get("lat").toString();
                        String strLon = latLngObj.get("lng").toString();
                        myValhallaRouter.setLocationWithType(new double[]{Double.parseDouble(strLat), Double.parseDouble(strLon)}, "through");
                    }
                    catch (JSONException e)
                    {
                        Log.e("", e.getMessage());
                    }
                }
                myValhallaRouter.fetch();
                showLoading();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        else if (requestCode == StaticCodes.REQUEST_MENU_CODE && resultCode == StaticCodes.RESULT_SKIP_WAYPOINT)
        {
            // Rebuilds the route from the current position, dropping the first of the remaining
            // waypoints.
            reRoute(true);
        }
        else if (requestCode == StaticCodes.REQUEST_MENU_CODE && resultCode == StaticCodes.RESULT_CODE_GPX)
        {
            if (data != null )
            {
                String gpxPath = data.getStringExtra(MenuActivity.GPX_PATH);
                Log.d("GPXfilepath",gpxPath);
                parseGpx(gpxPath);
            }
        }
        else if (requestCode == StaticCodes.REQUEST_MENU_CODE && resultCode == StaticCodes.RESULT_FUEL_STATION_PICKED)
        {
            if (data != null)
            {
                // The station becomes the first point after the current position, ahead of the
                // remaining waypoints of any current route.
                double lat = data.getDoubleExtra("lat",0);
                double lng = data.getDoubleExtra("lng",0);
                reRoute(new com.mapbox.mapboxsdk.geometry.LatLng(lat,lng));
            }
        }
        else if (requestCode == StaticCodes.PLACE_AUTOCOMPLETE_REQUEST_CODE)
        {
            // A place picked in the place picker is added both to placeList and to waypointList.
            if (resultCode == RESULT_OK && data != null)
            {
                Place place = PlaceAutocomplete.getPlace(this, data);
                // addplaceToList may already start a route request; the picked point is appended
                // to waypointList afterwards.
                addplaceToList(place);
                addLatLngToWaypoints(new com.google.android.gms.maps.model.LatLng(place.getLatLng().latitude, place.getLatLng().longitude));
            }
            else if (resultCode == PlaceAutocomplete.RESULT_ERROR )
            {
                Status status = PlaceAutocomplete.getStatus(this, data);
                Log.i(TAG,status.getStatusMessage());
                Toast.makeText(getApplicationContext(),status.getStatusMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        // Runs after every result, so preferences changed in the menu take effect; with a route
        // now set, setRoute inside it also switches to riding mode.
        setSettings();
    }

    @Override
    public void onPermissionResult(boolean granted)
    {
        // Refusing location permission closes the screen, since the map and navigation depend on
        // it.
        if (granted)
        {
            enableLocationPlugin();
        }
        else
        {
            Toast.makeText(this, "You didn't grant location permissions.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onExplanationNeeded(List<String> permissionsToExplain)
    {
        Toast.makeText(this, "This app needs location permissions in order to show its functionality.", Toast.LENGTH_LONG).show();
    }

    /**
     * Order matters for initChoiceButtons, which creates choiceButtonHandler used later by
     * setChoicePref and the touch listener.
     */
    private void createAllButtons()
    {
        initSearchPlaceButton();
        initMenuButton();
        initStartRouteButton();
        initRouteLayout();
        initZoomButtons();
        initMapMovedButton();
        initChoiceButtons();
        initMusicButtons();
        initTestButton();
        initVoteButtons();
    }

    private void initMenuButton()
    {
        Button menuButton = (Button) this.findViewById(R.id.btnShowMenu);
        menuButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The menu gets the login state, the profile picture URL, the raw JSON of the
                // current route when there is one, and the last fix with its bearing, so its
                // results can refer back to them.
                Intent intent = new Intent(getApplicationContext(), MenuActivity.class);
                intent.putExtra("logged_in", sessionManager.isLoggedIn());
                intent.putExtra("picture_url", userDB.getUserDetails().get("picture_url"));
                if (currentRoute != null )
                {
                    intent.putExtra("route", currentRoute.getRawRoute().toString());
                }
                if (myLocation != null)
                {
                    intent.putExtra("lat", myLocation.getLatitude());
                    intent.putExtra("lng", myLocation.getLongitude());
                    intent.putExtra("bearing", myLocation.getBearing());
                }
                // Any open place picker is closed before the menu opens. The menu's result comes
                // back under REQUEST_MENU_CODE.
                finishActivity(StaticCodes.PLACE_AUTOCOMPLETE_REQUEST_CODE);
                startActivityForResult(intent, StaticCodes.REQUEST_MENU_CODE);
            }
        });
    }

    private void initSearchPlaceButton()
    {
        ImageButton searchPlaceButton = (ImageButton) findViewById(R.id.btnSearchPlace);
        searchPlaceButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // Results are biased to a square of about 5 km around the last fix; with no
                    // fix getLatLngBounds returns null and no bias is applied.
                    Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY)
                            .setBoundsBias(getLatLngBounds(myLocation,2500d))
                            .setFilter(null)
                            .build(MainActivity.this);
                    startActivityForResult(intent, StaticCodes.PLACE_AUTOCOMPLETE_REQUEST_CODE);
                }
                catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e)
                {
                    // Play Services being missing or needing repair is only logged, so the button
                    // then does nothing visible.
                    Log.e(TAG, e.getMessage());
                }
            }
        });
    }

    private void initStartRouteButton()
    {
        Button btnStartRoute = (Button) this.findViewById(R.id.btnStartRoute);
        btnStartRoute.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Leaves the preview for riding: the route summary hides and the instruction bar
                // shows.
                onRoutePrep = false;
                onRoute = true;
                findViewById(R.id.autoCompleteLayout).setVisibility(View.GONE);
                findViewById(R.id.routeLayout).setVisibility(View.GONE);
                findViewById(R.id.topLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.layBottomButtonLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.btnSearchPlace).setVisibility(View.VISIBLE);

                // One instruction update runs at once with the last fix, so the bar is filled
                // before the next location change.
                updateInstructions(myLocation);
            }
        });
    }

    private void initRouteLayout()
    {
        txtInstruction = (TextView) this.findViewById(R.id.txtInstruction);
        txtInstructionDistance = (TextView) this.findViewById(R.id.txtInstructionDistance);
        txtRemainingDistance = (TextView) this.findViewById(R.id.txtRouteInfo);
        txtSpeed = (TextView) this.findViewById(R.id.txtSpeed);

        // AutofitHelper shrinks each text to fit its view, so long instructions and distances stay
        // on one line.
        AutofitHelper.create(txtInstruction);
        AutofitHelper.create(txtInstructionDistance);
        AutofitHelper.create(txtRemainingDistance);
        AutofitHelper.create(txtSpeed);

    }

    private void initZoomButtons()
    {
        Button zoomInButton = (Button) this.findViewById(R.id.btnZoomIn);
        zoomInButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each press moves one zoom level, eases the camera over 1000 ms, stores the level
                // as the preference and schedules the zoom and choice panels to fade out.
                lastZoom++;
                CameraPosition position = new CameraPosition.Builder().zoom(lastZoom).build();
                mapboxMap.easeCamera(CameraUpdateFactory.newCameraPosition(position),1000);
                preferenceHandler.saveZoomPref(getApplicationContext(),lastZoom);
                final ArrayList<View> views = new ArrayList<>();
                views.add(findViewById(R.id.zoomButtonLayout));
                views.add(findViewById(R.id.choiceButtonsLayout));
                startFadeOutTimer(views);
            }
        });

        Button zoomOutButton = (Button) this.findViewById(R.id.btnZoomOut);
        zoomOutButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Mirror of zoom-in, one level down.
                lastZoom--;
                CameraPosition position = new CameraPosition.Builder().zoom(lastZoom).build();
                mapboxMap.easeCamera(CameraUpdateFactory.newCameraPosition(position),1000);
                preferenceHandler.saveZoomPref(getApplicationContext(),lastZoom);
                final ArrayList<View> views = new ArrayList<>();
                views.add(findViewById(R.id.zoomButtonLayout));
                views.add(findViewById(R.id.choiceButtonsLayout));
                startFadeOutTimer(views);
            }
        });
    }

    private void initMapMovedButton()
    {
        ImageButton btnMapMoved = (ImageButton) findViewById(R.id.btnMapMoved);
        btnMapMoved.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Restores tracking mode 4, the same mode enableLocationPlugin sets; the
                // tracking-mode listener then hides this button.
                mapboxMap.getTrackingSettings().setMyLocationTrackingMode(4);
            }
        });
    }

    private void initChoiceButtons()
    {
        final ImageButton btnChoiceZoom = (ImageButton) findViewById(R.id.btnChoiceZoom);
        final ImageButton btnChoiceMusic = (ImageButton) findViewById(R.id.btnChoiceMusic);

        choiceButtonHandler = new ChoiceButtonHandler();

        btnChoiceZoom.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // The choice is stored as "choice-zoom" or "choice-music", the strings
                // setChoicePref reads back, and only the matching panel stays visible.
                choiceButtonHandler.setCurrentChoice("zoom", btnChoiceMusic, btnChoiceMusic);
                btnChoiceZoom.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.rounded_bottom_novi_blue_transparant));
                btnChoiceMusic.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.rounded_top_gray_transparant));
                (findViewById(R.id.musicButtonLayout)).setVisibility(View.GONE);
                (findViewById(R.id.zoomButtonLayout)).setVisibility(View.VISIBLE);
                preferenceHandler.saveChoicePref(getApplicationContext(),"choice-zoom");

                // A synthetic ACTION_UP on the map runs the touch listener, which schedules the
                // now-visible panels to fade out.
                callOnTouch(mapView);
            }
        });

        btnChoiceMusic.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                choiceButtonHandler.setCurrentChoice("music", btnChoiceMusic, btnChoiceZoom);
                btnChoiceMusic.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.rounded_top_novi_blue_transparant));
                btnChoiceZoom.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.rounded_bottom_gray_transparant));
                (findViewById(R.id.musicButtonLayout)).setVisibility(View.VISIBLE);
                (findViewById(R.id.zoomButtonLayout)).setVisibility(View.GONE);
                preferenceHandler.saveChoicePref(getApplicationContext(),"choice-music");

                callOnTouch(mapView);
            }
        });
    }

    private void initMusicButtons()
    {
        ImageButton btnMusicPrevious = (ImageButton) findViewById(R.id.mediaButtonPrevious);
        final ImageButton btnMusicPlayPause = (ImageButton) findViewById(R.id.mediaButtonPlayPause);
        ImageButton btnMusicNext = (ImageButton) findViewById(R.id.mediaButtonNext);

        audioHandler = new AudioHandler();
        // The play/pause icon starts out matching whether music is playing now.
        if (audioHandler.isMusicActive(getApplicationContext()))
        {
            setPauseButton();
        }
        else
        {
            setPlayButton();
        }

        btnMusicPrevious.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                audioHandler.previous(getApplicationContext());
                ArrayList<View> views = new ArrayList<>();
                views.add(findViewById(R.id.zoomButtonLayout));
                views.add(findViewById(R.id.musicButtonLayout));
                views.add(findViewById(R.id.choiceButtonsLayout));
                startFadeOutTimer(views);
            }
        });

        btnMusicPlayPause.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // The icon is chosen from the state before toggling, so for a moment it can show
                // the state being left; the 250 ms poll below corrects it.
                if (audioHandler.isMusicActive(getApplicationContext()))
                {
                    setPauseButton();
                }
                else
                {
                    setPlayButton();
                }

                audioHandler.playPause(getApplicationContext());

                ArrayList<View> views = new ArrayList<>();
                views.add(findViewById(R.id.zoomButtonLayout));
                views.add(findViewById(R.id.musicButtonLayout));
                views.add(findViewById(R.id.choiceButtonsLayout));
                startFadeOutTimer(views);
            }
        });

        btnMusicNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                audioHandler.next(getApplicationContext());

                ArrayList<View> views = new ArrayList<>();
                views.add(findViewById(R.id.zoomButtonLayout));
                views.add(findViewById(R.id.musicButtonLayout));
                views.add(findViewById(R.id.choiceButtonsLayout));
                startFadeOutTimer(views);
            }
        });

        //checks if music is playing or paused each 250ms so the play/pause button only shows the correct icon
        Runnable checkMusicStatus = new Runnable()
        {
            // This Handler is created while the runnable is built during onCreate on the main
            // thread, so the re-posted checks run there; isDestroyed ends the loop.
            private Handler handler = new Handler();

            @Override
            public void run()
            {
                if (isDestroyed())
                {
                    return;
                }
                boolean isActive = audioHandler.isMusicActive(getApplicationContext());

                if (isActive)
                {
                    setPauseButton();
                }
                else
                {
                    setPlayButton();
                }
                // The runnable re-posts itself every 250 ms on a Handler created on the main
                // thread, so the play/pause icon follows the real player state, until the screen
                // is destroyed.
                handler.postDelayed(this,250);
            }
        };

        checkMusicStatus.run();
    }

    private void initVoteButtons()
    {
        Button btnGood = (Button) findViewById(R.id.btnVoteGood);
        Button btnBad = (Button) findViewById(R.id.btnVoteBad);

        btnGood.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A vote is logged as a normal point with its vote type and the current gauge
                // angle; logLocation's 1 m spacing still applies, so a vote within 1 m of the last
                // logged point is dropped.
                if (myLocation != null)
                {
                    logLocation(myLocation,VOTE_GOOD,leanAngleGauge.currentAngle());
                }
                else
                {
                    Toast.makeText(getApplicationContext(),"Location undefined", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnBad.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (myLocation != null)
                {
                    logLocation(myLocation,VOTE_BAD,leanAngleGauge.currentAngle());
                }
                else
                {
                    Toast.makeText(getApplicationContext(),"Location undefined", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void initTTS()
    {
        // ttsInitialized is set on any successful init, even when English is missing; the progress
        // listener does nothing on start, done or error.
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener()
        {
            @Override
            public void onInit(int status)
            {
                if (status == TextToSpeech.SUCCESS)
                {
                    ttsInitialized = true;
                    int result = tts.setLanguage(Locale.ENGLISH);
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)
                    {
                        Log.e("trp", "Language not supported");
                    }
                    else
                    {
                        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override
                            public void onStart(String utteranceId) {

                            }

                            @Override
                            public void onDone(String utteranceId) {

                            }

                            @Override
                            public void onError(String utteranceId) {

                            }
                        });
                    }

                }
                else
                {
                    Log.e("trp", "TTS Initilization Failed!");
                    ttsInitialized = false;
                }
            }
        });
    }

    private void initTestButton()
    {
        Button testButton = (Button) findViewById(R.id.testButton);
        testButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The listener is registered before the request because the data arrives through
                // it; the whole location log is written as one JSON array to
                // LocationLogger/LocationLog.json under the public Documents folder, replacing any
                // earlier file.
                userDB.setOnLocationReadyListener(new SQLDatabaseHandler.onLocationDataReadyListener()
                {
                    @Override
                    public void onLocationDataReady(JSONArray locationData)
                    {
                        File store = new File(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOCUMENTS), "LocationLogger");

                        // A failed directory creation is only logged, and nothing is written then.
                        if (!store.exists() && !store.mkdirs())
                        {
                            Log.e("LocationLogger", "Failed to create directory");
                        }
                        else
                        {
                            File file = new File(store.getPath() + File.separator + "LocationLog.json");
                            FileOutputStream out;
                            try
                            {
                                out = new FileOutputStream(file, false);
                                out.write(locationData.toString().getBytes());
                                out.close();
                                Toast.makeText(getApplicationContext(),"Location log saved",Toast.LENGTH_LONG).show();
                            }
                            catch (IOException e)
                            {
                                Log.e("LocationLogger", e.getMessage());
                            }
                        }

                    }
                });
                userDB.getAllLocationData();
            }
        });
    }

    private void initLeanAngleListener()
    {
        leanAngleGauge = (leanAngleGauge) findViewById(R.id.leanAngleGuage);

        // The gauge spans 0 to 180 with a major tick every 90, and its colours mirror around 90:
        // green from 60 to 120, yellow out to 25 and 155, red at both ends.
        leanAngleGauge.setMaxSpeed(180);
        leanAngleGauge.addColoredRange(0, 25, Color.RED);
        leanAngleGauge.addColoredRange(25, 60, Color.YELLOW);
        leanAngleGauge.addColoredRange(60, 120, Color.GREEN);
        leanAngleGauge.addColoredRange(120, 155, Color.YELLOW);
        leanAngleGauge.addColoredRange(155, 180, Color.RED);

        leanAngleGauge.setMajorTickStep(90);
        leanAngleGauge.setMinorTicks(1);

        leanAngleHandler = new LeanAngleHandler(getApplicationContext());
        leanAngleHandler.setOnLeanAngleChangedListener(new LeanAngleHandler.onLeanAngleChangedListener()
        {
            @Override
            public void onLeanAngleChanged(int newAngle)
            {
                // Angles of zero or below are ignored, so the needle keeps its last positive
                // value.
                if (newAngle > 0)
                {
                    leanAngleGauge.setSpeed(newAngle, 100, 0);
                }
            }
        });
        leanAngleHandler.start();
    }

    private void createMapView(Bundle savedInstanceState)
    {
        mapView = (MapView) findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);
        // Everything that needs the map waits for this callback; until it runs mapboxMap is null,
        // and setZoom, setMapStyle and enableLocationPlugin check for that.
        mapView.getMapAsync(new OnMapReadyCallback()
        {
            @Override
            public void onMapReady(MapboxMap mapboxMap)
            {
                MainActivity.this.mapboxMap = mapboxMap;
                enableLocationPlugin();
                setSettings();
                setZoomListener();
                setZoomPref();
                setNotifications();
            }
        });
    }

    /**
     * With permission and a map it turns on the location layer, follow tracking and the location
     * listener and centres the camera once on the last known fix; otherwise it requests
     * permissions, whose answer returns through onPermissionResult.
     */
    private void enableLocationPlugin()
    {
        if (PermissionsManager.areLocationPermissionsGranted(this) && mapboxMap != null)
        {
            mapboxMap.setMyLocationEnabled(true);
            TrackingSettings settings = mapboxMap.getTrackingSettings();
            // Tracking is kept through gestures; the map only leaves follow mode when the touch
            // listener sets mode 0 on a drag.
            settings.setDismissAllTrackingOnGesture(false);
            settings.setMyLocationTrackingMode(4);
            settings.setMyBearingTrackingMode(8);
            settings.setLocationChangeAnimationEnabled(true);
            mapboxMap.setOnMyLocationChangeListener(new MapboxMap.OnMyLocationChangeListener()
            {
                @Override
                public void onMyLocationChange(@Nullable Location location)
                {
                    // Every fix updates myLocation and, when the friends setting is on, uploads it
                    // and fetches the shared location.
                    myLocation = location;
                    updateOnlineLocationTest(location);
                    getLocationsTest();

                    if (onRoute)
                    {
                        updateInstructions(location);
                        checkDistanceToNextWaypoint(location);
                    }
                    else
                    {
                        setSpeed(location);
                    }

                    // Speed is in m/s and 3.6 turns it into km/h, so logging starts above 15 km/h:
                    // 5 m/s is 18 km/h and is logged, 4 m/s is 14.4 km/h and is not.
                    if (myLocation.getSpeed() * 3.6 > 15)
                    {
                        logLocation(location, 0, leanAngleGauge.currentAngle());
                    }
                }
            });

            mapboxMap.setOnMyLocationTrackingModeChangeListener(new MapboxMap.OnMyLocationTrackingModeChangeListener() {
                @Override
                public void onMyLocationTrackingModeChange(int myLocationTrackingMode) {
                    // Mode 4 (following) hides the recentre button and mode 0 shows it.
                    if (myLocationTrackingMode == 4) {
                        ((ImageButton) findViewById(R.id.btnMapMoved)).setVisibility(View.GONE);
                    }
                    if (myLocationTrackingMode == 0) {
                        ((ImageButton) findViewById(R.id.btnMapMoved)).setVisibility(View.VISIBLE);
                    }
                }
            });

            // The engine's last known fix, when present, gives a first camera position before any
            // live fix arrives.
            LocationEngine engine = new LostLocationEngine(getApplicationContext());
            Location lastLocation = engine.getLastLocation();

            if (lastLocation != null && mapboxMap != null)
            {
                mapboxMap.setCameraPosition(new CameraPosition.Builder()
                        .target(new com.mapbox.mapboxsdk.geometry.LatLng(lastLocation.getLatitude(),
                                lastLocation.getLongitude()))
                        .build());
            }
        }
        else
        {
            PermissionsManager permissionsManager = new PermissionsManager(this);
            permissionsManager.requestLocationPermissions(this);
        }
    }

    private void checkAllPermissions()
    {
        PermissionChecker checker = new PermissionChecker();
        checker.checkNeededPermissions(getApplicationContext(), this);
    }

    /**
     * Builds a square by offsetting the point the given distance north, east, south and west
     * (headings 0, 90, 180, 270); with 2500 m the box is about 5 km wide. It returns null for a
     * null location.
     */
    private LatLngBounds getLatLngBounds(Location location,double distance)
    {
        LatLngBounds bounds = null;
        if (location != null)
        {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            bounds = new LatLngBounds.Builder().include(SphericalUtil.computeOffset(latLng, distance, 0)).include(SphericalUtil.computeOffset(latLng, distance, 90)).include(SphericalUtil.computeOffset(latLng, distance, 180)).include(SphericalUtil.computeOffset(latLng, distance, 270)).build();
        }
        return bounds;
    }

    /**
     * Slot 0 always holds a fresh "My location" place when a fix exists, and each pick is
     * appended. Example with a fix: the first pick A gives [me, A] and routes; a second pick B
     * replaces slot 0 with the newer fix and gives [me, A, B], a route through A to B.
     */
    private void addplaceToList(Place place)
    {
        if (placeList == null)
        {
            placeList = new ArrayList<>();
        }
        if (!placeList.isEmpty())
        {
            placeList.remove(0);
        }
        if (myLocation != null )
        {
            placeList.add(0,createPlaceForLocation(myLocation,"My location"));
        }
        int index = placeList.size();
        placeList.add(index,place);
        if (placeList.size() > 1)
        {
            calculateRoute(placeList);
        }
    }

    /**
     * Animates to the given zoom with the stored tilt; before the map is ready it does nothing.
     */
    private void setZoom(Double zoom)
    {
        if (mapboxMap != null)
        {
            CameraPosition position = new CameraPosition.Builder().zoom(zoom).tilt(lastTilt).build();
            mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
        }
    }

    private void addLatLngToWaypoints(com.google.android.gms.maps.model.LatLng latlng)
    {
        if (waypointList == null)
        {
            waypointList = new ArrayList<>();
        }
        int index = waypointList.size();
        waypointList.add(index, latlng);
    }

    /**
     * A stand-alone Place carrying only a name and coordinates; the other getters return null or 0
     * and isDataValid is false. addplaceToList uses it for the current position.
     */
    public Place createPlaceForLocation(final Location location, final String name)
    {
        Place place = new Place() {
            @Override
            public String getId() {
                return null;
            }

            @Override
            public List<Integer> getPlaceTypes() {
                return null;
            }

            @Override
            public CharSequence getAddress() {
                return null;
            }

            @Override
            public Locale getLocale() {
                return null;
            }

            @Override
            public CharSequence getName() {
                return name;
            }

            @Override
            public com.google.android.gms.maps.model.LatLng getLatLng() {
                return new com.google.android.gms.maps.model.LatLng(location.getLatitude(), location.getLongitude());
            }

            @Override
            public LatLngBounds getViewport() {
                return null;
            }

            @Override
            public Uri getWebsiteUri() {
                return null;
            }

            @Override
            public CharSequence getPhoneNumber() {
                return null;
            }

            @Override
            public float getRating() {
                return 0;
            }

            @Override
            public int getPriceLevel() {
                return 0;
            }

            @Override
            public CharSequence getAttributions() {
                return null;
            }

            @Override
            public Place freeze() {
                return null;
            }

            @Override
            public boolean isDataValid() {
                return false;
            }
        };
        return place;
    }

    private void createMyValhallaRouter()
    {
        if (myValhallaRouter == null)
        {
            try
            {
                // The router starts in driving mode and setRouteMode below switches it to the
                // stored mode; setSettings repeats that on each start and resume.
                myValhallaRouter = new ValhallaRouter()
                        .setDriving()
                        .setHttpHandler(new HttpHandler())
                        .setCallback(new RouteCallback()
                        {
                            @Override
                            public void success(@NotNull Route route)
                            {
                                // Each new route clears arrival and the snap flags; the preview
                                // and the distance-to-start check run only when not already
                                // riding, and waypoints are extracted before drawing.
                                arrived = false;
                                currentRoute = route;
                                if (!onRoute)
                                {
                                    setRouteLayout(route);
                                    checkDistanceToStart(route);
                                }
                                extractWaypoints(route);
                                drawRoute(route);
                                routing = false;
                                firstTimeNotSnapped = true;
                                hideLoading();
                            }

                            @Override
                            public void failure(int statusCode, @NotNull String message)
                            {
                                // On failure the loading dialog is closed, the guards are cleared
                                // and the router's message is shown.
                                hideLoading();
                                routing = false;
                                arrived = false;
                                try
                                {
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                }
                                catch (Exception e)
                                {
                                    Toast.makeText(getApplicationContext(),e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
            }
            catch (Exception e)
            {
                Toast.makeText(getApplicationContext(),e.getMessage(), Toast.LENGTH_LONG).show();
            }
            setRouteMode(myValhallaRouter);
        }
    }

    /**
     * Fills the preview panel with total distance and time; the save button captures this route
     * object, so it saves the route shown rather than whatever is current later.
     */
    private void setRouteLayout(final Route route)
    {

        if (route != null)
        {
            onRoutePrep = true;
            this.findViewById(R.id.routeLayout).setVisibility(View.VISIBLE);

            TextView txtDistance = (TextView) findViewById(R.id.txtDistance);
            AutofitHelper.create(txtDistance);
            txtDistance.setText(MyDistanceFormatter.formatDistanceToKM(route.getTotalDistance()));

            TextView txtTotalTime = (TextView) findViewById(R.id.txtTotalTime);
            AutofitHelper.create(txtTotalTime);
            txtTotalTime.setText(TimeFormatter.getFormattedTime(route.getTotalTime()));

            Button btnSaveRoute = (Button) findViewById(R.id.btnSaveRoute);
            btnSaveRoute.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    OfflineRoutesHandler saver = new OfflineRoutesHandler();
                    saver.setRouteString(route.getRawRoute().toString());
                    saver.promtSaveRouteDialog(MainActivity.this);
                }
            });
        }
    }

    private void drawRoute(Route route)
    {
        // Clearing the map also removes any shared-location marker, which getLocationsTest re-adds
        // on a later fix.
        mapboxMap.clear();
        // drawRoute re-creates the speech engine every time a route is drawn, shutting the
        // previous one down.
        if (tts != null) tts.shutdown();
        initTTS();
        // Markers come from placeList, not from the route geometry: index 0 gets the start icon,
        // the last index the finish flag and the others the waypoint icon, each with its index as
        // snippet; placeUserMarker looks markers up by snippet.
        if (placeList != null )
        {
            for (int i = 0; i < placeList.size(); i++)
            {
                Place tmpPlace = placeList.get(i);
                com.google.android.gms.maps.model.LatLng tmpLatLng = tmpPlace.getLatLng();
                com.mapbox.mapboxsdk.geometry.LatLng latLng = new com.mapbox.mapboxsdk.geometry.LatLng(tmpLatLng.latitude,tmpLatLng.longitude);
                if (i == 0)
                {
                    placeStartMarker(latLng,i);
                }
                else if (i == placeList.size() - 1)
                {
                    placeFinishMarker(latLng,i);
                }
                else
                {
                    placeWaypointMarker(latLng,i);
                }
                Log.v("markers", "marker " + i + " placed at " + tmpLatLng.latitude + "||" + tmpLatLng.longitude);
            }
        }

        // Outside riding, the bottom buttons hide and the preview state is set.
        if (!onRoute)
        {
            this.findViewById(R.id.layBottomButtonLayout).setVisibility(View.GONE);
            onRoutePrep = true;
        }

        PolylineDrawer polylineDrawer = new PolylineDrawer();
        polylineDrawer.execute(route);
    }

    /**
     * Converts the route geometry into map coordinates off the main thread, then draws the line
     * and, when not riding, fits the camera to it on the main thread.
     */
    private class PolylineDrawer extends AsyncTask<Route,Void,com.mapbox.mapboxsdk.geometry.LatLng[]>
    {
        @Override
        protected com.mapbox.mapboxsdk.geometry.LatLng[] doInBackground(Route... route)
        {
            Log.e("rawroute",route[0].rawRoute.toString());
            ArrayList<ValhallaLocation> l = route[0].getGeometry();
            com.mapbox.mapboxsdk.geometry.LatLng[] points = new com.mapbox.mapboxsdk.geometry.LatLng[l.size()];

            for (int i = 0; i < l.size(); i++)
            {
                points[i] = new com.mapbox.mapboxsdk.geometry.LatLng(l.get(i).getLatitude(),l.get(i).getLongitude());
            }
            return points;
        }

        @Override
        protected void onPostExecute(com.mapbox.mapboxsdk.geometry.LatLng[] points)
        {
            mapboxMap.addPolyline(new PolylineOptions()
                    .add(points)
                    .color(Color.parseColor("#1ac6ff"))
                    .width(6));

            com.mapbox.mapboxsdk.geometry.LatLngBounds.Builder boundsBuilder = new com.mapbox.mapboxsdk.geometry.LatLngBounds.Builder();

            for (com.mapbox.mapboxsdk.geometry.LatLng point : points)
            {
                boundsBuilder.include(point);
            }

            // Tracking is turned off first so following the location does not move the camera away
            // from the overview; the padding is 100 left, 350 top, 100 right and 450 bottom to
            // clear the panels. While riding the camera is left alone.
            if (!onRoute)
            {
                setLocationTracking(false);
                com.mapbox.mapboxsdk.geometry.LatLngBounds bounds = boundsBuilder.build();
                mapboxMap.easeCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100, 350, 100, 450));
            }
        }
    }

    /**
     * Every place becomes a through point in list order, so [me, A, B] asks for a route from the
     * current position via A to B.
     */
    private void calculateRoute(List<Place> places)
    {
        if (!routing)
        {
            myValhallaRouter.clearLocations();
            for (int i = 0; i < places.size(); i++)
            {
                Place tmpPlace = places.get(i);
                com.google.android.gms.maps.model.LatLng tmpLatLng = tmpPlace.getLatLng();
                myValhallaRouter.setLocationWithType(new double[]{tmpLatLng.latitude, tmpLatLng.longitude}, "through");
            }
            myValhallaRouter.fetch();
            showLoading();
        }
    }

    /**
     * Mode 4 follows the location and mode 0 leaves the camera free.
     */
    private void setLocationTracking(boolean enabled)
    {
        if (mapboxMap != null && enabled)
        {
            mapboxMap.getTrackingSettings().setMyLocationTrackingMode(4);
        }
        if (mapboxMap != null && !enabled)
        {
            mapboxMap.getTrackingSettings().setMyLocationTrackingMode(0);
        }
    }

    private void setLocationUpdates(boolean enabled)
    {
        if (mapboxMap != null && enabled)
        {
            mapboxMap.setMyLocationEnabled(true);
        }
        if (mapboxMap != null && !enabled)
        {
            mapboxMap.setMyLocationEnabled(false);
        }
    }

    public void placeWaypointMarker(com.mapbox.mapboxsdk.geometry.LatLng location,Integer number)
    {
        Icon icon = IconFactory.getInstance(getApplicationContext()).fromResource(R.mipmap.blue_marker_icon);
        MarkerViewOptions options = new MarkerViewOptions().position(location).icon(icon).snippet(number.toString());
        mapboxMap.addMarker(options);
    }

    private void placeFinishMarker(com.mapbox.mapboxsdk.geometry.LatLng location,Integer number)
    {
        Icon icon = IconFactory.getInstance(getApplicationContext()).fromResource(R.mipmap.checkered_flag);
        MarkerViewOptions options = new MarkerViewOptions().position(location).icon(icon).snippet(number.toString());
        mapboxMap.addMarker(options);
    }

    private void placeStartMarker(com.mapbox.mapboxsdk.geometry.LatLng location,Integer number)
    {
        Icon icon = IconFactory.getInstance(getApplicationContext()).fromResource(R.mipmap.green_marker_icon);
        MarkerViewOptions options = new MarkerViewOptions().position(location).icon(icon).snippet(number.toString());
        mapboxMap.addMarker(options);
    }

    /**
     * Rounds the speed to whole km/h for the tilt rule: 6 m/s is 21.6, rounded to 22, which is
     * above 20, so a camera flatter than 55 degrees tilts to 60. Nothing here lowers the tilt
     * again while tilting is allowed; with tilting disabled, any tilt above 5 is flattened to 0.
     */
    private void setSpeed(Location location)
    {
        txtSpeed.setText(MyDistanceFormatter.formatSpeedToKM(location.getSpeed()));
        Double speed = (double)Math.round(location.getSpeed() * 3.6);
        if (allowedToTilt)
        {
            CameraPosition position;

            if (speed > 20)
            {
                if (mapboxMap.getCameraPosition().tilt < 55)
                {
                    position = new CameraPosition.Builder().tilt(60).build();
                    mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
                }
            }
        }
        else
        {
            if (mapboxMap.getCameraPosition().tilt > 5)
            {
                CameraPosition position = new CameraPosition.Builder().tilt(0).build();;
                mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
            }
        }
    }

    /**
     * Snaps the fix onto the current route; a snap updates the instruction bar and spoken prompts,
     * while a miss starts off-route handling.
     */
    private void updateInstructions(Location location)
    {
        ValhallaLocation valhallaLocation = new ValhallaLocation();
        valhallaLocation.setLongitude(location.getLongitude());
        valhallaLocation.setLatitude(location.getLatitude());
        setSpeed(location);

        if (currentRoute != null)
        {
            allowedToRouteToStart = true;
            ValhallaLocation snappedLocation = currentRoute.snapToRoute(valhallaLocation);
            if (snappedLocation != null)
            {
                allowedToRouteToStart = true;
                Instruction instruction = currentRoute.getCurrentInstruction();
                if (ttsInitialized)
                {
                    String instructionText = null;
                    Instruction in = currentRoute.getNextInstruction();

                    if (in != null)
                    {
                        instructionText = in.getHumanTurnInstruction();
                    }
                    // A prompt is spoken only when a fix lands in its window: 900 to 1050 m gives
                    // the 1 km prompt, 400 to 550 m the 500 m prompt, and 0 to 50 m the
                    // instruction alone.
                    int instructionDistance = currentRoute.getDistanceToNextInstruction();

                    if (instructionText != null)
                    {
                        txtInstructionDistance.setText(MyDistanceFormatter.formatDistanceToKM(instructionDistance));
                        txtInstruction.setText(instructionText);

                        if (instruction.getIntegerInstruction() == 4)
                        {
                            arrived = true;
                            //final destination reached
                        }

                        if (instructionDistance >= 900 && instructionDistance <= 1050 && !instruction1000M)
                        {
                            instruction1000M = true;
                            String ttsString = "In 1 kilometer, " + instructionText;
                            convertTextToSpeech(ttsString);
                        }

                        if (instructionDistance >= 400 && instructionDistance <= 550 && !instruction500M)
                        {
                            instruction500M = true;
                            String ttsString = "In 500 meters, " + instructionText;
                            convertTextToSpeech(ttsString);
                        }

                        if (instructionDistance >= 0 && instructionDistance <= 50 && !instructionNow)
                        {
                            instructionNow = true;
                            convertTextToSpeech(instructionText);
                        }
                    }
                }
                else
                {
                    initTTS();
                }

                // The flags reset only after the prompt checks, so on the first fix after the
                // instruction changes the old flags still apply; a window blocked there is spoken
                // on the next fix if the distance is still inside it.
                if (instruction != currentInstruction)
                {
                    instruction500M = false;
                    instruction1000M = false;
                    instructionNow = false;
                    currentInstruction = instruction;
                }

                // Remaining distance is shown only while the fix snaps to the route.
                txtRemainingDistance.setText(MyDistanceFormatter.formatDistanceToKM(currentRoute.getRemainingDistanceToDestination()));
            }
            else
            {
                if (!arrived)
                {
                    txtInstructionDistance.setText("n/a");
                    txtInstruction.setText(R.string.route_info_off_route);
                    txtRemainingDistance.setText("n/a");
                    //reroute if not on the route
                    if (!snapping)
                    {
                        Log.e("updateInstructions()", "started snapping");
                        snapping = true;
                        // The snapper gets the route and the last fix and reports either the index
                        // of the next instruction, which becomes the current leg, or failure.
                        LocationSnapper snapper = new LocationSnapper();
                        snapper.setLocation(myLocation);
                        snapper.setRoute(currentRoute);

                        snapper.setLocationSnapperFinishedListener(new LocationSnapper.onLocationSnapperFinishedListener()
                        {
                            @Override
                            public void succes(Integer nextInstructionIndex)
                            {
                                Log.e("updateInstructions()", "succes nextIndex = " + Integer.toString(nextInstructionIndex));
                                currentRoute.setCurrentLeg(nextInstructionIndex);
                                snapping = false;
                                allowedToRouteToStart = true;
                                firstTimeNotSnapped = true;
                            }

                            @Override
                            public void failure()
                            {
                                // Two failures in a row are needed to reroute: the first only
                                // clears firstTimeNotSnapped, and the next calls reRoute(false)
                                // when rerouting is allowed.
                                if (allowedToReroute && allowedToRouteToStart)
                                {
                                    snapping = false;

                                    if (firstTimeNotSnapped)
                                    {
                                        firstTimeNotSnapped = false;
                                    }
                                    else
                                    {
                                        reRoute(false);
                                    }
                                }
                                else
                                {
                                    Log.e("updateInstructions()", "not rerouting");
                                    snapping = false;
                                }
                             }
                        });

                        snapper.start();
                    }
                    else
                    {
                        Log.e("updateInstructions()", "already snapping");
                    }
                }
                else
                {
                    Log.e("updateInstructions()", "already arrived");
                }
            }
        }
    }

    /**
     * Asks RouteHandler for the waypoints still ahead, then requests a route from the current
     * position and bearing through them. With skipWaypoint the first one is dropped, so with one
     * remaining waypoint nothing is added and no request is sent.
     */
    private void reRoute(boolean skipWaypoint)
    {
        RouteHandler routeHandler = new RouteHandler();
        routeHandler.setRemainingWaypointsFoundListener(new RouteHandler.RemainingWaypointsFoundListener()
        {
            @Override
            public void OnRemainingWaypointsFound(ArrayList<com.google.android.gms.maps.model.LatLng> remainingWaypoints)
            {
                boolean enoughWaypoints = false;
                myValhallaRouter.clearLocations();
                myValhallaRouter.setLocation(new double[]{myLocation.getLatitude(), myLocation.getLongitude()}, myLocation.getBearing());

                for (int i = skipWaypoint ? 1 : 0; i < remainingWaypoints.size(); i++)
                {
                    com.google.android.gms.maps.model.LatLng tmp = remainingWaypoints.get(i);
                    myValhallaRouter.setLocationWithType(new double[]{tmp.latitude, tmp.longitude},
                            "through");
                    enoughWaypoints = true;
                }

                if (enoughWaypoints)
                {
                    myValhallaRouter.fetch();
                    showLoading();
                }
            }
        });

        if (currentRoute != null && myLocation != null)
        {
            routeHandler.getRemainingWaypoints(currentRoute, myLocation);
        }
    }

    /**
     * The new point is put first after the current position, ahead of the remaining waypoints;
     * without a route it becomes a direct trip from the current position.
     */
    private void reRoute(com.mapbox.mapboxsdk.geometry.LatLng wayPointToAdd)
    {
        RouteHandler routeHandler = new RouteHandler();
        routeHandler.setRemainingWaypointsFoundListener(new RouteHandler.RemainingWaypointsFoundListener()
        {
            @Override
            public void OnRemainingWaypointsFound(ArrayList<com.google.android.gms.maps.model.LatLng> remainingWaypoints)
            {
                myValhallaRouter.clearLocations();
                myValhallaRouter.setLocation(new double[]{myLocation.getLatitude(), myLocation.getLongitude()}, myLocation.getBearing());
                myValhallaRouter.setLocationWithType(new double[]{wayPointToAdd.getLatitude(), wayPointToAdd.getLongitude()}, "through");

                for (com.google.android.gms.maps.model.LatLng waypoint : remainingWaypoints)
                {
                    myValhallaRouter.setLocationWithType(new double[]{waypoint.latitude, waypoint.longitude},
                            "through");
                }

                myValhallaRouter.fetch();
                showLoading();
            }
        });

        if (currentRoute != null && myLocation != null)
        {
            routeHandler.getRemainingWaypoints(currentRoute, myLocation);
        }
        else if (myLocation != null)
        {
            myValhallaRouter.clearLocations();
            myValhallaRouter.setLocation(new double[]{myLocation.getLatitude(), myLocation.getLongitude()}, myLocation.getBearing());
            myValhallaRouter.setLocationWithType(new double[]{wayPointToAdd.getLatitude(), wayPointToAdd.getLongitude()}, "through");
            myValhallaRouter.fetch();
            showLoading();
        }
    }

    /**
     * Any touch brings back the hidden panels that fit the selected choice; a finishing ACTION_UP
     * while panels are faded out schedules the visible ones to fade again. Returning false lets
     * the map still handle the gesture.
     */
    private void initTouchListener()
    {
        mapView.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                touching = true;

                if (findViewById(R.id.choiceButtonsLayout).getVisibility() == View.GONE)
                {
                    NoviAnimations.startFadeIn(findViewById(R.id.choiceButtonsLayout));
                }
                if (findViewById(R.id.zoomButtonLayout).getVisibility() == View.GONE && choiceButtonHandler.getSelectedChoice().equals("zoom"))
                {
                    NoviAnimations.startFadeIn(findViewById(R.id.zoomButtonLayout));
                }
                if (findViewById(R.id.musicButtonLayout).getVisibility() == View.GONE && choiceButtonHandler.getSelectedChoice().equals("music"))
                {
                    NoviAnimations.startFadeIn(findViewById(R.id.musicButtonLayout));
                }

                if (event.getAction() == MotionEvent.ACTION_UP && NoviAnimations.fadedOut)
                {
                    final ArrayList<View> views = new ArrayList<>();
                    View zoom = findViewById(R.id.zoomButtonLayout);
                    if (zoom.getVisibility() == View.VISIBLE)
                    {
                        views.add(zoom);
                    }
                    View music = findViewById(R.id.musicButtonLayout);
                    if (music.getVisibility() == View.VISIBLE)
                    {
                        views.add(music);
                    }
                    View choice = findViewById(R.id.choiceButtonsLayout);
                    if (choice.getVisibility() == View.VISIBLE)
                    {
                        views.add(choice);
                    }

                    startFadeOutTimer(views);
                    touching = false;
                }

                //switch to free view mode when map has been scrolled
                if (event.getAction() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1)
                {
                    // Only single-finger moves whose reported touch size exceeds 0.015 leave
                    // follow mode.
                    if (event.getSize() > 0.015)
                    {
                        Log.e("size", Float.toString(event.getSize()));
                        mapboxMap.getTrackingSettings().setMyLocationTrackingMode(0);
                    }
                }

                return false;
            }
        });
    }

    private void initFadeOutTimer()
    {
        noviAnimations = new NoviAnimations();
        noviAnimations.setTimer(new Timer());
    }

    /**
     * Fading is scheduled only while the shared NoviAnimations.fadedOut flag is true, with a 3000
     * ms delay; the fade is posted to the UI thread because it changes views.
     */
    private void startFadeOutTimer(final ArrayList<View> views)
    {
        if (noviAnimations == null)
        {
            initFadeOutTimer();
        }

        if (NoviAnimations.fadedOut)
        {
            noviAnimations.setOnTimerFinishedListener(new NoviAnimations.onTimerFinishedListener()
            {
                @Override
                public void onTimerFinished(boolean finished)
                {
                    MainActivity.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            NoviAnimations.startFadeOut(views);
                        }
                    });
                }
            });
            noviAnimations.executeTimer(3000);
        }
        else
        {
            Log.e("trp", "fadedout = false");
        }
    }

    /**
     * Creates the session and database helpers once; setNotifications runs when the database first
     * appears so the badge can load.
     */
    private void refreshUserSession()
    {
        if (sessionManager == null)
        {
            sessionManager = new SessionManager(getApplicationContext());
        }
        if (userDB == null)
        {
            userDB = new SQLDatabaseHandler(getApplicationContext());
            setNotifications();
        }
    }

    /**
     * When the rider is more than 50 m from the route's accurate start, routeToStart requests a
     * route from here through all waypoints; at 120 m away it does, at 30 m it does not.
     */
    private void checkDistanceToStart(Route route)
    {
        double distance = 50;
        if (myLocation != null && route != null)
        {
            DistanceCalculator distanceCalculator = new DistanceCalculator();
            Double lat1 = myLocation.getLatitude();
            Double lon1 = myLocation.getLongitude();

            ValhallaLocation start = route.getAccurateStartPoint();
            Double lat2 = start.getLatitude();
            Double lon2 = start.getLongitude();

            if (distanceCalculator.distanceBetweenPointsInM(lat1, lon1, lat2, lon2) > distance)
            {
                routeToStart();
            }
        }
    }

    /**
     * Before the start is passed, this acts only when the head of waypointList exactly equals
     * startLocation; afterwards it removes the head once a fix comes within the threshold, so the
     * list advances point by point.
     */
    private void checkDistanceToNextWaypoint(Location location)
    {

        //check if the start location has been passed
        if (startLocationPassed)
        {
            com.google.android.gms.maps.model.LatLng nextWaypoint = waypointList.get(0);
            Double distance = distanceCalculator.distanceBetweenPointsInM(location.getLatitude(), location.getLongitude(), nextWaypoint.latitude, nextWaypoint.longitude);

            Log.e("distanceToNextWaypoint", Double.toString(distance));

            if (distance < 0.1)
            {
                waypointList.remove(0);
            }
        }

        else if(waypointList.get(0).latitude == startLocation.getLatitude() && waypointList.get(0).longitude == startLocation.getLongitude())
        {
            Double distance = distanceCalculator.distanceBetweenPointsInM(location.getLatitude(), location.getLongitude(), startLocation.getLatitude(), startLocation.getLongitude());
            if (distance < 0.1)
            {
                startLocationPassed = true;
            }
        }
    }

    /**
     * Replaces the waypoint list with the points RouteHandler takes from the route and records the
     * route's accurate start.
     */
    private void extractWaypoints(Route route)
    {
        RouteHandler routeHandler = new RouteHandler();
        if (waypointList != null) waypointList.clear();
        waypointList =  routeHandler.getWaypointsFromRoute(route);
        startLocation = route.getAccurateStartPoint();
        Log.e("waypointList",waypointList.toString());
    }

    /**
     * Requests a route from the current position through every stored waypoint; with no waypoints
     * the router would have only one point, so the request is skipped and a toast says so.
     */
    private void routeToStart()
    {
        if (myLocation != null && waypointList != null && allowedToRouteToStart)
        {
            boolean enoughLocations = false;
            myValhallaRouter.clearLocations();

            myValhallaRouter.setLocationWithType(new double[]{this.myLocation.getLatitude(), this.myLocation.getLongitude()},
                    "through");

            for (int i = 0; i < waypointList.size(); i++)
            {
                com.google.android.gms.maps.model.LatLng tmp = waypointList.get(i);
                myValhallaRouter.setLocationWithType(new double[]{tmp.latitude, tmp.longitude},
                        "through");
                enoughLocations = true;
            }
            if (enoughLocations)
            {
                myValhallaRouter.fetch();
            }
            else
            {
                Toast.makeText(getApplicationContext(),"need 2 locations", Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            Toast.makeText(getApplicationContext(),"Can't find your location",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts lat, lon and unique_id as form parameters on every fix while the friends setting is
     * on, with at most one request in flight.
     */
    private void updateOnlineLocationTest(Location location)
    {
        if (!updatingLocation && allowedToUpdateFriendLocations)
        {
            updatingLocation = true;

            final String lat = Double.toString(location.getLatitude());
            final String lon = Double.toString(location.getLongitude());
            final String uid = userDB.getUserDetails().get("unique_id");
            RequestParams requestParams = new RequestParams();

            requestParams.put("lat",lat);
            requestParams.put("lon",lon);
            requestParams.put("unique_id",uid);

            AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
            asyncHttpClient.post(getApplicationContext(),URLConfig.URL_UPDATE_USER_LOCATION,requestParams, new AsyncHttpResponseHandler()
            {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    updatingLocation = false;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Toast.makeText(getApplicationContext(),"There was a problem updating your location",Toast.LENGTH_SHORT).show();
                    error.printStackTrace();
                    updatingLocation = false;
                }
            });
        }
    }

    private void getLocationsTest()
    {
        if (!gettingLocations && allowedToUpdateFriendLocations)
        {
            gettingLocations = true;

            // The response is expected as {"error":false,"location":"..."}, where location is
            // itself a JSON string with lat and lon; any parse problem is only printed.
            final String uid = userDB.getUserDetails().get("unique_id");
            RequestParams requestParams = new RequestParams();

            requestParams.put("unique_id",uid);

            AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
            asyncHttpClient.post(getApplicationContext(),URLConfig.URL_GET_USER_LOCATION,requestParams, new AsyncHttpResponseHandler()
            {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                {
                    gettingLocations = false;
                    final String strResponse = new String(responseBody);
                    Log.v("location response",strResponse);

                    try
                    {
                        JSONObject responseObj = new JSONObject(strResponse);
                        if (!responseObj.getBoolean("error"))
                        {
                            JSONObject locationObj = new JSONObject(responseObj.getString("location"));
                            com.mapbox.mapboxsdk.geometry.LatLng location = new com.mapbox.mapboxsdk.geometry.LatLng(locationObj.getDouble("lat"),locationObj.getDouble("lon"));
                            placeUserMarker(location,uid);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
                {
                    Toast.makeText(getApplicationContext(),"There was a problem updating your location",Toast.LENGTH_SHORT).show();
                    error.printStackTrace();
                    gettingLocations = false;
                }
            });
        }
    }

    /**
     * Markers are matched by snippet: a marker whose snippet equals uid slides to the new point
     * over 2000 ms, and otherwise a new marker is added.
     */
    public void placeUserMarker(com.mapbox.mapboxsdk.geometry.LatLng location,String uid)
    {
        boolean markerExists = false;
        List<Marker> markerList = mapboxMap.getMarkers();

        //update marker position if it exists
        for (int i = 0; i < markerList.size(); i++)
        {
            Marker tmp = markerList.get(i);
            if (tmp.getSnippet().equals(uid))
            {
                markerExists = true;

                //place smooth animation
                ValueAnimator markerAnimator = ObjectAnimator.ofObject(tmp, "position", new LatLngEvaluator(), tmp.getPosition(), location);
                markerAnimator.setDuration(2000);
                markerAnimator.start();
            }
        }

        //place marker if it doesn't exist yet
        if (!markerExists)
        {
            Icon icon = IconFactory.getInstance(getApplicationContext()).fromResource(R.mipmap.blue_marker_icon);
            MarkerViewOptions options = new MarkerViewOptions().position(location).icon(icon).snippet(uid);
            mapboxMap.addMarker(options);
        }
    }
    /**
     * Interpolates latitude and longitude linearly for marker animation: at fraction 0.5 from
     * latitude 10 to 12 it returns 11. One LatLng instance is overwritten and returned on every
     * call.
     */
    private static class LatLngEvaluator implements TypeEvaluator<com.mapbox.mapboxsdk.geometry.LatLng>
    {
        private com.mapbox.mapboxsdk.geometry.LatLng latLng = new com.mapbox.mapboxsdk.geometry.LatLng();

        @Override
        public com.mapbox.mapboxsdk.geometry.LatLng evaluate(float fraction, com.mapbox.mapboxsdk.geometry.LatLng startValue, com.mapbox.mapboxsdk.geometry.LatLng endValue)
        {
            latLng.setLatitude(startValue.getLatitude() + (endValue.getLatitude() - startValue.getLatitude()) * fraction);
            latLng.setLongitude(startValue.getLongitude() + (endValue.getLongitude() - startValue.getLongitude()) * fraction);
            return latLng;
        }
    }

    private void setZoomListener()
    {
        // Zoom changes are saved only while a finger is on the map and no preview is shown, so
        // animated zooms such as fitting a route are not stored.
        mapboxMap.setOnCameraMoveListener(new MapboxMap.OnCameraMoveListener()
        {
            @Override
            public void onCameraMove()
            {
                double newZoom = mapboxMap.getCameraPosition().zoom;
                //check if the change is user generated
                if (newZoom != lastZoom)
                {
                    if (touching && !onRoutePrep)
                    {
                        lastZoom = newZoom;
                        preferenceHandler.saveZoomPref(getApplicationContext(), newZoom);
                    }
                }
            }
        });
    }

    private void createPreferenceHandler()
    {
        preferenceHandler = new PreferenceHandler();
    }

    /**
     * Applies every stored preference; setRoute here switches to riding whenever a route exists,
     * and the routing mode is re-applied once the router exists.
     */
    private void setSettings()
    {
        setMapStyle();
        setFriendsLocationSetting();
        setReroutingSetting();
        setZoomPref();
        setTiltPref();
        setRoute();
        setChoicePref();

        if (myValhallaRouter != null)
        {
            setRouteMode(myValhallaRouter);
        }

        setTiltMeasurePref();
    }

    private void setRoute()
    {
        if (currentRoute != null)
        {
            onRoute = true;
        }
    }

    private void setMapStyle()
    {
        String mapStyle = preferenceHandler.getMapStyle(this.getApplicationContext());
        // The style changes only when the map reports a current style that differs, which avoids
        // reloading the same one on each resume.
        if (mapboxMap != null && mapboxMap.getStyleUrl() != null && !mapboxMap.getStyleUrl().equals(mapStyle))
        {
            mapboxMap.setStyleUrl(mapStyle);
        }
    }

    private void setFriendsLocationSetting()
    {
        String friendsLocationSetting = preferenceHandler.getShowFriendsLocationPref(getApplicationContext());
        // Values other than "enabled" and "disabled" leave the current flag unchanged.
        switch (friendsLocationSetting)
        {
            case "enabled":
                allowedToUpdateFriendLocations = true;
                break;
            case "disabled":
                allowedToUpdateFriendLocations = false;
                break;
            default:
                break;
        }
    }

    private void setReroutingSetting()
    {
        String reroutingSetting = preferenceHandler.getReroutingPref(getApplicationContext());
        switch (reroutingSetting)
        {
            case "enabled":
                allowedToReroute = true;
                break;
            case "disabled":
                allowedToReroute = false;
                break;
            default:
                break;
        }
    }

    private void setRouteMode(Router valhallaRouter)
    {
        PreferenceHandler preferenceHandler = new PreferenceHandler();
        String routeMode = preferenceHandler.getRouteStyle(getApplicationContext());
        // An unknown mode string keeps the router's current mode, which starts as driving.
        switch(routeMode)
        {
            case "mode_car":
                valhallaRouter.setDriving();
                break;
            case "mode_bicycle":
                valhallaRouter.setBiking();
                break;
            case "mode_walking":
                valhallaRouter.setWalking();
                break;
            default: break;
        }
    }

    private void setZoomPref()
    {
        setZoom(preferenceHandler.getZoomPref(this.getApplicationContext()));
    }

    private void setTiltPref()
    {
        String tiltSetting = preferenceHandler.getTiltPref(getApplicationContext());
        // Enabling tilt also sets the 50-degree tilt that setZoom applies; disabling sets 0.
        switch(tiltSetting)
        {
            case "enabled":
                allowedToTilt = true;
                lastTilt = 50.0;
                break;
            case "disabled":
                allowedToTilt = false;
                lastTilt = 0.0;
                break;
            default: break;
        }
    }

    private void setChoicePref()
    {
        // Only the highlight and the stored choice are restored here; the touch listener decides
        // which panel shows.
        String choiceSetting = preferenceHandler.getChoicePref(getApplicationContext());
        ImageButton btnChoiceZoom = (ImageButton) findViewById(R.id.btnChoiceZoom);
        ImageButton btnChoiceMusic = (ImageButton) findViewById(R.id.btnChoiceMusic);

        switch(choiceSetting)
        {
            case "choice-zoom":
                choiceButtonHandler.setCurrentChoice("zoom", btnChoiceMusic, btnChoiceMusic);
                btnChoiceZoom.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.rounded_bottom_novi_blue_transparant));
                btnChoiceMusic.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.rounded_top_gray_transparant));
                break;
            case "choice-music":
                choiceButtonHandler.setCurrentChoice("music", btnChoiceMusic, btnChoiceMusic);
                btnChoiceMusic.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.rounded_top_novi_blue_transparant));
                btnChoiceZoom.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.rounded_bottom_gray_transparant));
                break;
            default: break;
        }
    }

    private void setTiltMeasurePref()
    {
        // Unknown values leave the gauge's visibility unchanged.
        String setting = preferenceHandler.getTiltMeterPref(getApplicationContext());

        switch(setting)
        {
            case "hide-meter":
                leanAngleGauge gauge = (leanAngleGauge) findViewById(R.id.leanAngleGuage);
                gauge.setVisibility(View.GONE);
                break;
            case "show-meter":
                leanAngleGauge gauge1 = (leanAngleGauge) findViewById(R.id.leanAngleGuage);
                gauge1.setVisibility(View.VISIBLE);
                break;
            default: break;
        }
    }

    /**
     * Loads notifications only when a database user id exists; the badge shows the number of
     * unseen ones and hides at zero.
     */
    private void setNotifications()
    {
        if (notificationHandler == null)
        {
            notificationHandler = new NotificationHandler();
        }

        String id = null;

        if(userDB != null )
        {
            id = userDB.getUserDetails().get("id");
        }

        if (id != null)
        {
            int userID = Integer.parseInt(id);
            notificationHandler.setOnNotificationsFoundListener(new NotificationHandler.onNotificationsFoundListener()
            {
                @Override
                public void onSucces(ArrayList<NotificationHandler.TRPNotification> responseMessage)
                {
                    int count = 0;

                    for (NotificationHandler.TRPNotification n : responseMessage)
                    {
                        if (!n.isSeen())
                        {
                            count++;
                        }
                    }

                    if (count > 0)
                    {
                        TextView txt = (TextView) findViewById(R.id.txtNotificationNumber);
                        RelativeLayout lay = (RelativeLayout) findViewById(R.id.notificationLayout);

                        txt.setText(String.valueOf(count));
                        lay.setVisibility(View.VISIBLE);

                        //make sure textview is a circle all the time
                        txt.measure(0,0);
                        // The badge is made square so its round background stays a circle: a
                        // measured size of 20 wide by 30 high becomes 30 wide, and 30 by 20
                        // becomes 30 high.
                        if (txt.getMeasuredWidth() < txt.getMeasuredHeight())
                        {
                            txt.setWidth(txt.getMeasuredHeight());
                        }
                        else if (txt.getMeasuredHeight() < txt.getMeasuredWidth())
                        {
                            txt.setHeight(txt.getMeasuredWidth());
                        }
                    }
                    else
                    {
                        ((RelativeLayout) findViewById(R.id.notificationLayout)).setVisibility(View.GONE);
                    }

                }

                @Override
                public void onError(Throwable error)
                {
                    Toast.makeText(getApplicationContext(),error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });

            notificationHandler.getNotifications(id,getApplicationContext());

        }
    }

    //VOTES
    private static final int VOTE_BAD = 1;
    /**
     * Type 0 is a plain point; LocationLogger turns 1 into the vote "bad", 2 into "good" and
     * anything else into an empty string.
     */
    private static final int VOTE_GOOD = 2;

    /**
     * A point is logged when it is more than 1 m from the last logged point or when no distance
     * could be computed, for example the first point or a zero coordinate; a point 0.5 m away is
     * skipped.
     */
    private void logLocation(Location location,int type,Integer leanAngle)
    {
        LocationLogger locationLogger = new LocationLogger();
        double distance = 0;

        if (type != 0)
        {
            locationLogger.setType(type);
        }
        if (leanAngle != null)
        {
            locationLogger.setLeanAngle(leanAngle);
        }
        if (location != null)
        {
            locationLogger.setLocation(location);
        }
        if (lastLoggedLocation != null && location != null)
        {
            double lastLat = lastLoggedLocation.getLatitude();
            double lastLng = lastLoggedLocation.getLongitude();
            double lat = location.getLatitude();
            double lng = location.getLongitude();

            if (lastLat != 0 && lastLng != 0 && lat != 0 && lng != 0)
            {
                distance = distanceCalculator.distanceBetweenPointsInM(lastLoggedLocation.getLatitude(), lastLoggedLocation.getLongitude(), location.getLatitude(), location.getLongitude());
            }
        }
        if (distance != 0 && distance > 1 || distance == 0)
        {
            locationLogger.execute();
            if (location != null )
            {
                lastLoggedLocation = location;
            }
        }
    }

    /**
     * Writes one log row in the background; the timestamp is taken when the task is created, not
     * when it runs.
     */
    private class LocationLogger extends AsyncTask<Void,Void,Void>
    {
        private Calendar mcalendar = Calendar.getInstance();
        private Location mLocation;
        private int type;
        private int leanAngle;

        public void setLocation(Location location)
        {
            mLocation = location;
        }

        private void setType(int type)
        {
            this.type = type;
        }

        private void setLeanAngle(Integer angle)
        {
            leanAngle = angle;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            if (mLocation != null && userDB != null)
            {
                // The user details are read once and cached for later rows.
                if (userData == null)
                {
                    userData = userDB.getUserDetails();
                }

                String vote = "";
                if (type == VOTE_BAD) vote = "bad";
                else if (type == VOTE_GOOD) vote = "good";

                // Each row takes the vibration average collected since the previous row, because
                // getVibration resets the data it reads.
                userDB.addLocationData(userData.get("unique_id"), Double.toString(mLocation.getLatitude()), Double.toString(mLocation.getLongitude()), mcalendar.getTime().toString(), mLocation.getSpeed(), getVibration(), vote, leanAngle);
                lastLoggedLocation =  mLocation;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
        }
    }

    private void initVibrationHandler()
    {
        if (vibrationHandler == null)
        {
            vibrationHandler = new VibrationHandler();
            vibrationHandler.start(getApplicationContext());
        }
    }

    private void initDistanceCalculator()
    {
        if (distanceCalculator == null)
        {
            distanceCalculator = new DistanceCalculator();
        }
    }

    /**
     * Returns the average vibration since the last reset and clears it; if no handler exists yet
     * it starts one and returns 0.
     */
    private float getVibration()
    {
        float average = 0;
        if (vibrationHandler == null)
        {
            initVibrationHandler();
        }
        else
        {
            average = vibrationHandler.getAverageVibration();
            vibrationHandler.resetData();
        }
        return average;
    }

    /**
     * Only the file's waypoints are used, each added as a plain location in file order; a read or
     * parse error leaves gpx null and shows a toast.
     */
    private void parseGpx(String path)
    {
        Log.d("parser","parsing gpx");

        GPXParser parser = new GPXParser();
        Gpx gpx = null;

        try (FileInputStream fis = new FileInputStream(new File(path)))
        {
            gpx = parser.parse(fis);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (gpx != null)
        {
            Log.d("gpx",gpx.getWayPoints().toString());
            ArrayList<WayPoint> waypoints = new ArrayList<>(gpx.getWayPoints());

            if (waypoints.size() > 0)
            {
                myValhallaRouter.clearLocations();
                for (WayPoint w : waypoints)
                {
                    myValhallaRouter.setLocation(new double[]{w.getLatitude(), w.getLongitude()});
                }
                myValhallaRouter.fetch();
            }
            else
            {
                Toast.makeText(getApplicationContext(),"There was a problem with the gpx file",Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(getApplicationContext(),"gpx null",Toast.LENGTH_LONG).show();
        }
    }

    private void showLoading()
    {
        // A new dialog is created on every call, after the one before is hidden, and only the
        // most recent one is kept here for hideLoading to hide.
        hideLoading();
        // The dialog sits at the bottom and closes on an outside touch; it is shown only while its
        // window reports active.
        progressDialog = new SpotsDialog(this,R.style.SpotsRerouting);
        if (progressDialog.getWindow() != null)
        {
            if (progressDialog.getWindow().isActive())
            {
                progressDialog.setCanceledOnTouchOutside(true);
                progressDialog.getWindow().setGravity(Gravity.BOTTOM);
                progressDialog.show();
            }
        }
    }

    private void hideLoading()
    {
        if (progressDialog != null)
        {
            progressDialog.hide();
        }
    }

    private void setPauseButton()
    {
        ((ImageButton) findViewById(R.id.mediaButtonPlayPause)).setImageResource(R.mipmap.media_pause);
    }
    private void setPlayButton()
    {
        ((ImageButton) findViewById(R.id.mediaButtonPlayPause)).setImageResource(R.mipmap.media_play);
    }

    /**
     * Sends a synthetic ACTION_UP at 0,0 through the view's normal touch dispatch, so the map
     * touch listener runs as if a touch had ended.
     */
    private void callOnTouch(View view)
    {
        MotionEvent motionEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0);
        view.dispatchTouchEvent(motionEvent);
    }

    private void convertTextToSpeech(final String text)
    {
        // A new engine is created for every utterance, after the previous one is shut down, and
        // the text is spoken once initialisation succeeds. QUEUE_FLUSH drops anything still queued
        // on that engine.
        if (tts != null) tts.shutdown();
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener()
        {
            @Override
            public void onInit(int status)
            {
                if (status == TextToSpeech.SUCCESS)
                {
                    ttsInitialized = true;
                    int result = tts.setLanguage(Locale.ENGLISH);
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)
                    {
                        Log.e("trp", "Language not supported");
                    }
                    else
                    {
                        // QUEUE_FLUSH replaces anything queued; no parameters or utterance id are
                        // passed, so the progress listener cannot tell utterances apart.
                        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
                    }

                }
                else
                {
                    Log.e("trp", "TTS Initilization Failed!");
                    ttsInitialized = false;
                }
            }
        });
    }
}
