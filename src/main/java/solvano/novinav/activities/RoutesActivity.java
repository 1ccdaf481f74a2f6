/*
 * Lets the user pick a saved route, either a local JSON file or one stored online for the
 * logged-in user, and either return it to the calling activity through setResult or delete it. The
 * field setting, switched by three tab buttons, chooses which branch the load and delete buttons
 * take. One spinner serves both tabs: refreshLocalRoutes fills its adapter from local files, and
 * loadOnlineRoutes fills it from a server reply. Spinner positions index routeNames in local mode
 * and routeArray in online mode, so each list must be rebuilt together with the spinner's adapter.
 * onCreate wires the listeners, runs checkLogin to create the database handler, reads the user id,
 * and then clicks the local tab so local routes show first.
 */
package solvano.novinav.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import solvano.novinav.R;
import solvano.novinav.helpers.database.SQLDatabaseHandler;
import solvano.novinav.helpers.database.SessionManager;
import solvano.novinav.helpers.route.OfflineRoutesHandler;
import solvano.novinav.helpers.url.URLConfig;

public class RoutesActivity extends Activity {

    private static final String TAG = RoutesActivity.class.getSimpleName();

    /**
     * Base names of local route files in spinner order, or the single entry "No local routes
     * found" when there are none; the load and delete handlers compare against that exact text, so
     * it must match refreshLocalRoutes.
     */
    private List<String> routeNames = new ArrayList<String>();

    private SQLDatabaseHandler db;
    private SessionManager session;

    /**
     * The logged-in user's "unique_id" from the local database, or null when there is none; the
     * online tab and the reload after an online delete both check it before any request.
     */
    private String uid;

    private Button btnLoadRoute;
    private Button btnDeleteRoute;
    private Spinner routeSpinner;
    private ProgressDialog pDialog;

    /**
     * Names shown in the spinner on the online tab; loadOnlineRoutes makes a new list on each
     * call, and after an error reply the list holds only the server's error message.
     */
    private List<String> routeList;
    /**
     * Route objects from the last server reply, at the same positions as their names in routeList,
     * so a spinner position picks the matching route and its "id".
     */
    private JSONArray routeArray;

    // tab buttons
    private Button btnSetLocal;
    private Button btnSetOnline;
    private Button btnSetShared;

    /**
     * Active tab: "local", "online" or "shared". Load and delete act only for the first two, so on
     * the shared tab they do nothing. It starts as "online", but onCreate switches it to "local"
     * at once.
     */
    private String setting = "online";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_routes);

        btnSetLocal = (Button) findViewById(R.id.btnLocalRoutesTab);
        btnLoadRoute = (Button) findViewById(R.id.btnLoadOnlineRoute);
        btnDeleteRoute = (Button) findViewById(R.id.btnDeleteOnlineRoute);

        btnSetOnline = (Button) findViewById(R.id.btnOnlineRoutesTab);
        btnSetShared = (Button) findViewById(R.id.btnSharedRoutesTab);
        routeSpinner = (Spinner) findViewById(R.id.sprLoadOnlineRoutes);

        // Not cancelable, so the user cannot dismiss it while the route request runs; only
        // hideDialog closes it.
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);

        initDeleteRouteButton();
        initLoadRouteButton();
        initLocalTabButton();
        initOnlineTabButton();
        initSharedTabButton();

        initCancelButton();

        // Must run before user details are read, because checkLogin is where db is created; db is
        // null until then.
        checkLogin();

        HashMap<String, String> user = db.getUserDetails();

        uid = user.get("unique_id");

        // Runs after all listeners are set, so the local tab's handler fires, setting becomes
        // "local" and the spinner shows local files.
        btnSetLocal.callOnClick();
    }

    private void initLoadRouteButton() {
        btnLoadRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(setting.equals("online")) {
                    int selectedInt = routeSpinner.getSelectedItemPosition();

                    try {
                        // Throws JSONException when the position has no route, for example
                        // position 0 after an error reply left routeArray empty, or -1 when
                        // nothing is selected; the exception is only logged and the activity stays
                        // open.
                        JSONObject route = routeArray.getJSONObject(selectedInt);

                        Intent intent = new Intent();
                        intent.putExtra("route", route.toString());
                        // RESULT_ONLINE_ROUTE carries the whole route JSON, while the local branch
                        // uses RESULT_LOCAL_ROUTE and carries only the file name. The caller tells
                        // the two apart by this code.
                        setResult(StaticCodes.RESULT_ONLINE_ROUTE, intent);

                        RoutesActivity.this.finish();
                    } catch(JSONException e) {
                        Log.e(TAG, e.toString());
                    }
                }
                else if(setting.equals("local")) {
                    // load locals routes
                    String selected = routeSpinner.getSelectedItem().toString();
                    // Skips the placeholder so it is never returned as a route; the extra is the
                    // name without its .json ending, as stored in routeNames.
                    if(!selected.equals("No local routes found")) {
                        Intent intent = new Intent();
                        intent.putExtra("route", selected);
                        setResult(StaticCodes.RESULT_LOCAL_ROUTE, intent);

                        RoutesActivity.this.finish();
                    }
                }
            }
        });
    }

    private void initDeleteRouteButton() {
        btnDeleteRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Online deletion asks for confirmation, then reads the route id from routeArray
                // at the selected position and passes it to deleteOnlineRoute.
                if(setting.equals("online")) {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(RoutesActivity.this);
                    builder1.setMessage("Are you sure you want to delete this route?");
                    builder1.setPositiveButton("Yes, delete this route.",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // If the selected entry cannot be read, the user is told and no
                                    // request is sent.
                                    String routeId = null;
                                    int selected = routeSpinner.getSelectedItemPosition();
                                    try {
                                        JSONObject routeObject = routeArray.getJSONObject(selected);
                                        routeId = routeObject.getString("id");
                                        Log.i("", routeObject.toString());
                                    } catch(JSONException e) {
                                        Log.e("", e.getMessage());
                                        Toast.makeText(getApplicationContext(), "There is no route to delete", Toast.LENGTH_LONG).show();
                                        return;
                                    }

                                    deleteOnlineRoute(routeId);
                                }
                            });

                    builder1.setNegativeButton("No, don't delete this route",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    builder1.show();
                }
                else if(setting.equals("local")) {
                    // The placeholder has no file behind it, so no dialog is shown for it. The
                    // position is read again inside the dialog handler, at the moment the user
                    // confirms.
                    if(!routeNames.get(routeSpinner.getSelectedItemPosition()).equals("No local routes found")) {
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(RoutesActivity.this);
                        builder1.setMessage("Are you sure you want to delete this route?");
                        builder1.setPositiveButton("Yes, delete this route.",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        int selected = routeSpinner.getSelectedItemPosition();
                                        try {
                                            String routeName = routeNames.get(selected);
                                            OfflineRoutesHandler offlineRoutesHandler = new OfflineRoutesHandler();
                                            offlineRoutesHandler.deleteLocalRoute(routeName);

                                            // Success is judged by asking the handler afterwards
                                            // whether a route with that name still exists, not by
                                            // any result from deleteLocalRoute.
                                            if (!offlineRoutesHandler.routeExists(routeName)) {

                                                Toast.makeText(getApplicationContext(), "route deleted", Toast.LENGTH_LONG).show();
                                            } else {
                                                Toast.makeText(getApplicationContext(), "Something went wrong while deleting your route", Toast.LENGTH_LONG).show();
                                            }
                                        } catch (Exception e) {
                                            Log.e("", e.getMessage());
                                        }

                                        // Rebuilds the list even when deletion failed or threw, so
                                        // the spinner matches the files now on disk; once the last
                                        // file is gone it shows the placeholder.
                                        refreshLocalRoutes();
                                    }
                                });

                        builder1.setNegativeButton("No, don't delete this route",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        builder1.show();
                    }
                }
            }
        });
    }

    /**
     * The shared tab only restyles the buttons and sets setting; the spinner keeps whatever list
     * the previous tab loaded.
     */
    private void initSharedTabButton() {
        btnSetShared.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnSetShared.setBackgroundColor(getResources().getColor(R.color.novi_white_button_default));
                btnSetShared.setTextColor(getResources().getColor(R.color.novi_blue_color));

                btnSetLocal.setBackgroundColor(getResources().getColor(R.color.novi_blue_color));
                btnSetLocal.setTextColor(getResources().getColor(R.color.novi_white_button_default));
                btnSetOnline.setBackgroundColor(getResources().getColor(R.color.novi_blue_color));
                btnSetOnline.setTextColor(getResources().getColor(R.color.novi_white_button_default));

                setting = "shared";
            }
        });
    }

    private void initOnlineTabButton() {
        btnSetOnline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The active tab gets a white background with blue text and the other two get the
                // reverse; each tab handler repeats this pattern for its own button.
                btnSetOnline.setBackgroundColor(getResources().getColor(R.color.novi_white_button_default));
                btnSetOnline.setTextColor(getResources().getColor(R.color.novi_blue_color));

                btnSetLocal.setBackgroundColor(getResources().getColor(R.color.novi_blue_color));
                btnSetLocal.setTextColor(getResources().getColor(R.color.novi_white_button_default));
                btnSetShared.setBackgroundColor(getResources().getColor(R.color.novi_blue_color));
                btnSetShared.setTextColor(getResources().getColor(R.color.novi_white_button_default));

                setting = "online";

                // With a user id, the list is fetched from the server; without one, the route
                // controls are hidden and the not-logged-in text is shown. Switching to the local
                // tab later makes the controls visible again.
                if(uid != null)
                    loadOnlineRoutes(uid);
                else {
                    findViewById(R.id.btnLoadOnlineRoute).setVisibility(View.GONE);
                    findViewById(R.id.btnDeleteOnlineRoute).setVisibility(View.GONE);
                    findViewById(R.id.sprLoadOnlineRoutes).setVisibility(View.GONE);

                    findViewById(R.id.txtNotLoggedIn).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void initLocalTabButton() {
        btnSetLocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnSetLocal.setBackgroundColor(getResources().getColor(R.color.novi_white_button_default));
                btnSetLocal.setTextColor(getResources().getColor(R.color.novi_blue_color));

                btnSetOnline.setBackgroundColor(getResources().getColor(R.color.novi_blue_color));
                btnSetOnline.setTextColor(getResources().getColor(R.color.novi_white_button_default));
                btnSetShared.setBackgroundColor(getResources().getColor(R.color.novi_blue_color));
                btnSetShared.setTextColor(getResources().getColor(R.color.novi_white_button_default));

                setting = "local";

                // Besides listing files, this restores the control visibility that the online tab
                // or checkLogin may have changed.
                refreshLocalRoutes();
            }
        });
    }

    /**
     * Finishes without calling setResult, so the caller receives the default canceled result.
     */
    private void initCancelButton() {
        Button btn = (Button) findViewById(R.id.btnRoutesCancel);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RoutesActivity.this.finish();
            }
        });
    }

    /**
     * Creates the session manager and database handler only when they are still null, then hides
     * the online-route controls when the stored user details have no "name". The local tab later
     * shows the spinner and buttons again, but txtChooseOnlineRoute stays hidden.
     */
    private void checkLogin() {
        if (session == null) {
            session = new SessionManager(getApplicationContext());
        }

        if (db == null) {
            db = new SQLDatabaseHandler(getApplicationContext());
        }

        HashMap<String, String> user = db.getUserDetails();
        String name = user.get("name");
        if (name != null) {
            TextView txt = (TextView) findViewById(R.id.txtNotLoggedIn);
            txt.setVisibility(View.GONE);
        } else {
            findViewById(R.id.txtChooseOnlineRoute).setVisibility(View.GONE);
            findViewById(R.id.btnLoadOnlineRoute).setVisibility(View.GONE);
            findViewById(R.id.btnDeleteOnlineRoute).setVisibility(View.GONE);
            findViewById(R.id.sprLoadOnlineRoutes).setVisibility(View.GONE);
        }
    }

    /**
     * Posts uid to the routes URL and fills the spinner from the reply. A reply with "error" false
     * lists each entry of "routes" by its "routename"; with "error" true, the spinner shows only
     * "error_msg", which is also toasted. The progress dialog is shown before the request and
     * hidden on every path: a good reply, an error reply, a JSON failure and a network failure.
     */
    private void loadOnlineRoutes(String uid) {
        // A fresh list on each call, so an adapter built from an earlier reply keeps its own list
        // untouched.
        routeList = new ArrayList<String>();

        pDialog.setMessage("Getting online routes...");
        showDialog();

        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        RequestParams requestParams = new RequestParams();
        requestParams.put("uid", uid);
        asyncHttpClient.post(URLConfig.URL_ROUTES, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.v("OnlineRouteRequest", new String(responseBody));
                try {

                    JSONObject jObj = new JSONObject(new String(responseBody));

                    // getBoolean throws JSONException when "error" is missing or not a boolean,
                    // which lands in the catch below.
                    boolean error = jObj.getBoolean("error");
                    if (!error) {
                        JSONArray routes = jObj.getJSONArray("routes");
                        // routeArray follows every reply: these routes here, an empty array on an
                        // error reply, so load and delete never act on a route no longer listed.
                        routeArray = routes;
                        for (int i = 0; i < routes.length(); i++) {
                            JSONObject route = routes.getJSONObject(i);
                            // Index i always equals the current size of the fresh list, so this
                            // appends in order and keeps names aligned with routeArray: route 0's
                            // name sits at spinner position 0.
                            routeList.add(i, route.get("routename").toString());
                        }

                        // Creating adapter for spinner
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(RoutesActivity.this, R.layout.support_simple_spinner_dropdown_item, routeList);

                        adapter.setDropDownViewResource(R.layout.novinav_spinner);
                        // This is the same spinner view the local tab uses, so setting the adapter
                        // here replaces any local list.
                        routeSpinner = (Spinner) findViewById(R.id.sprLoadOnlineRoutes);
                        // attaching data adapter to spinner
                        routeSpinner.setAdapter(adapter);
                    } else {
                        routeArray = new JSONArray();
                        routeList.clear();
                        // The error text becomes the single spinner entry; since routeArray is
                        // empty, trying to delete that entry shows the "There is no route to
                        // delete" toast instead of sending a request.
                        routeList.add(jObj.getString("error_msg"));
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(RoutesActivity.this, R.layout.support_simple_spinner_dropdown_item, routeList);

                        adapter.setDropDownViewResource(R.layout.novinav_spinner);
                        routeSpinner = (Spinner) findViewById(R.id.sprLoadOnlineRoutes);
                        // attaching data adapter to spinner
                        routeSpinner.setAdapter(adapter);
                        String errorMsg = jObj.getString("error_msg");
                        Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
                    }
                    hideDialog();
                } catch (JSONException e) {
                    e.printStackTrace();
                    hideDialog();
                    Toast.makeText(getApplicationContext(), "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The spinner, routeList and routeArray are left as they were before this request.
                hideDialog();
                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Lists saved route files through OfflineRoutesHandler and shows their names without ".json"
     * in the shared spinner. A null or empty array from getAllSavedRoutes gives the single
     * placeholder entry that the load and delete handlers skip.
     */
    private void refreshLocalRoutes() {
        routeNames.clear();

        OfflineRoutesHandler offlineRoutesHandler = new OfflineRoutesHandler();

        File[] routes = offlineRoutesHandler.getAllSavedRoutes();

        if(routes != null && routes.length > 0) {
            for (int i = 0; i < routes.length; i++) {
                // split() takes a regular expression: "\\.json$" matches only the ending, so
                // "home.json" gives "home" and "my json.json" gives "my json". The limit -1 keeps
                // the empty name of ".json".
                String[] nameParts = routes[i].getName().split("\\.json$", -1);
                routeNames.add(i, nameParts[0]);
            }
        }
        else
            routeNames.add("No local routes found");

        routeSpinner = (Spinner) findViewById(R.id.sprLoadOnlineRoutes);

        // Undoes what the online tab or checkLogin may have hidden, so local routes stay usable
        // without a login.
        findViewById(R.id.txtNotLoggedIn).setVisibility(View.GONE);
        findViewById(R.id.btnLoadOnlineRoute).setVisibility(View.VISIBLE);
        findViewById(R.id.sprLoadOnlineRoutes).setVisibility(View.VISIBLE);
        findViewById(R.id.btnDeleteOnlineRoute).setVisibility(View.VISIBLE);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, routeNames);
        adapter.setDropDownViewResource(R.layout.novinav_spinner);
        routeSpinner.setAdapter(adapter);
    }

    /**
     * Checks isShowing first, so calling it while the dialog is already up does nothing.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * Does nothing when the dialog is not showing, so every exit path of a request can call it.
     */
    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    private void deleteOnlineRoute(String id) {
        final String routeId = id;
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        RequestParams requestParams = new RequestParams();
        requestParams.put("routeId", routeId);
        // Posts the id as "routeId". A failed request shows its error; the list is not reloaded.
        asyncHttpClient.post(URLConfig.URL_DELETE_ROUTE, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // A reply that is not JSON, or has no "message" field, shows the parse error
                    // in the toast instead; the online list is reloaded below in both cases when
                    // uid is set.
                    JSONObject resp = new JSONObject(new String(responseBody));

                    Toast.makeText(getApplicationContext(), resp.getString("message"), Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    Log.e("", e.getMessage());

                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }

                if(uid != null)
                    loadOnlineRoutes(uid);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
