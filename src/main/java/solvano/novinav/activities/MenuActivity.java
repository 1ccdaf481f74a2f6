/*
 * Shows the navigation menu and reports the user's choice back to the activity that started it,
 * through setResult and finish. onCreate first loads the session manager and user database,
 * because setMenu and every login-dependent click handler read sessionManager. After that, each
 * setter wires one button. The routes, fuel and GPX buttons start a child screen for a result, and
 * onActivityResult passes that outcome upward under a matching result code before closing the
 * menu. The login, account and profile buttons start a screen and close the menu without setting a
 * result. Logout clears the stored session in place and redraws the menu as logged out.
 */
package solvano.novinav.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.facebook.login.LoginManager;

import droidninja.filepicker.FilePickerBuilder;

import java.util.ArrayList;
import java.util.HashMap;

import solvano.novinav.R;
import solvano.novinav.helpers.database.SQLDatabaseHandler;
import solvano.novinav.helpers.database.SessionManager;
import solvano.novinav.helpers.route.OfflineRoutesHandler;

/**
 * This Activity will present the Menu of NoviNav. For setting values, this Activity uses an
 * Intent.
 */
public class MenuActivity extends Activity {

    private HashMap<String, String> user;
    /**
     * Created only by refreshUserSession, which onCreate calls before anything that uses these two
     * fields.
     */
    private SQLDatabaseHandler userDB;
    private SessionManager sessionManager;

    /**
     * Extra key for the selected GPX file path, returned together with RESULT_CODE_GPX; the caller
     * reads the path under this key.
     */
    public static String GPX_PATH = "gpx_path";


    /**
     * In the onCreate, some UI-Elements are set. for example, the profile picture etc.
     *
     * @param savedInstanceState this Activity uses no savedInstanceState.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        // Must stay first: setMenu below and the click handlers dereference sessionManager, which
        // is null until this call creates it.
        refreshUserSession();
        setProfilePicture();
        // The stored login flag decides whether the login button or the logout button is shown.
        setMenu(sessionManager.isLoggedIn());
        setExitButton();
        setChangeStyleButton();
        setLoginButton();
        setLogoutButton();
        setAccountButton();
        setLoadGPXButton();
        setRoutesButton();
        setSkipWaypointButton();
        setSettingsButton();
        setFuelButton();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(" menu activityResult", Integer.toString(requestCode) + " " + Integer.toString(resultCode));
        // REQUEST_LOAD_ROUTE is the request code setRoutesButton uses for RoutesActivity. Local and
        // online route results are passed up unchanged with their "route" extra; any other result
        // leaves the menu open.
        if(requestCode == StaticCodes.REQUEST_LOAD_ROUTE){
            if(resultCode == StaticCodes.RESULT_LOCAL_ROUTE){
                Intent intent = new Intent();
                intent.putExtra("route", data.getStringExtra("route"));
                setResult(StaticCodes.RESULT_LOCAL_ROUTE, intent);
                finish();
            }else if(resultCode == StaticCodes.RESULT_ONLINE_ROUTE){
                Intent intent = new Intent();
                intent.putExtra("route", data.getStringExtra("route"));
                setResult(StaticCodes.RESULT_ONLINE_ROUTE, intent);
                finish();

            }
        }

        // For request code 234 with RESULT_OK, the paths come from the SELECTED_DOCS extra. Only
        // the first path is returned: a list ["a.gpx", "b.gpx"] sends back "a.gpx" under GPX_PATH.
        // An empty list keeps the menu open and shows a toast.
        if (requestCode == 234 && resultCode == RESULT_OK && data != null) {
            ArrayList<String> docPaths = new ArrayList<>();
            docPaths.addAll(data.getStringArrayListExtra("SELECTED_DOCS"));
            if (docPaths.size() > 0) {
                Intent intent = new Intent();
                intent.putExtra(GPX_PATH, docPaths.get(0));
                setResult(StaticCodes.RESULT_CODE_GPX, intent);
                finish();
            } else {
                Toast.makeText(getApplicationContext(), "No file selected", Toast.LENGTH_LONG).show();
            }
        }

        // The fuel station picked in GoToFuelStationActivity is forwarded with the same data.
        if(requestCode == StaticCodes.REQUEST_FUEL_CODE && resultCode == StaticCodes.RESULT_FUEL_STATION_PICKED){
            setResult(StaticCodes.RESULT_FUEL_STATION_PICKED, data);
            finish();
        }

        // A RESULT_TEST_DONE result reaches the caller as RESULT_CANCELLED, data unchanged.
        if(requestCode == StaticCodes.REQUEST_TEST_DONE && resultCode == StaticCodes.RESULT_TEST_DONE){
            setResult(StaticCodes.RESULT_CANCELLED, data);
            finish();
        }

    }

    /**
     * Exactly one of the login and logout buttons is left visible. The logged-out branch also
     * resets the profile picture to the blank image, which is how logoutUser removes the picture
     * loaded by setProfilePicture.
     */
    private void setMenu(boolean isLoggedIn){
        if(isLoggedIn){
            findViewById(R.id.btnMenuLogin).setVisibility(View.GONE);
            findViewById(R.id.btnMenuLogout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btnMenuLogin).setVisibility(View.VISIBLE);
            findViewById(R.id.btnMenuLogout).setVisibility(View.GONE);

            // erase profile picture
            ImageButton picture = (ImageButton) findViewById(R.id.menuProfilePicture);
            picture.setImageResource(R.drawable.com_facebook_profile_picture_blank_square);



        }
    }

    private void setExitButton(){
        Button exitButton = (Button) findViewById(R.id.btnMenuExit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An explicit RESULT_CANCELED tells the caller that the menu was closed with no
                // action.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    private void setChangeStyleButton(){
        Button changeStyle = (Button) findViewById(R.id.btnMenuChangeViewType);
        // ORs UNDERLINE_TEXT_FLAG into the existing paint flags, so the other flags are kept; this
        // method attaches no click listener.
        changeStyle.setPaintFlags(changeStyle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * Glide loads the image from the "picture_url" extra into the profile button. A tap opens the
     * account screen or the login screen and closes the menu in both cases.
     */
    private void setProfilePicture(){
        String pictureURL;
        pictureURL = getIntent().getStringExtra("picture_url");
        ImageButton picture = (ImageButton) findViewById(R.id.menuProfilePicture);
        Glide.with(getApplicationContext()).load(pictureURL).into(picture);
        picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login state is read at tap time rather than at creation, so a logout made in
                // this menu is taken into account.
                if(sessionManager.isLoggedIn()){
                    Intent intent = new Intent(MenuActivity.this, ViewMyAccountActivity.class);
                    startActivity(intent);
                    finish();
                }else {
                    Intent intent = new Intent(MenuActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    private void setLoginButton(){
        Button menuLoginButton = (Button) findViewById(R.id.btnMenuLogin);
        menuLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started without a request code, and the menu sets no result of its own before
                // finishing.
                Intent intent = new Intent(MenuActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    private void setLogoutButton(){
        Button menuLogoutButton = (Button) findViewById(R.id.btnMenuLogout);
        menuLogoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutUser();
            }
        });
    }

    private void setAccountButton(){
        Button menuAccountButton = (Button) findViewById(R.id.btnMenuAccount);
        menuAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same routing as a tap on the profile picture: account screen when logged in,
                // login screen otherwise.
                if(sessionManager.isLoggedIn()){
                    Intent intent = new Intent(MenuActivity.this, ViewMyAccountActivity.class);
                    startActivity(intent);
                    finish();
                }else {
                    Intent intent = new Intent(MenuActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    private void setRoutesButton(){
        Button routesButton = (Button) findViewById(R.id.btnMenuRoutes);
        routesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), RoutesActivity.class);
                // Started for a result so that onActivityResult can pass on a local or online
                // route; the menu stays underneath until then.
                startActivityForResult(intent, StaticCodes.REQUEST_LOAD_ROUTE);
            }
        });
    }

    private void setSkipWaypointButton(){
        Button skipWaypointButton = (Button) findViewById(R.id.btnMenuSkipWaypoint);
        skipWaypointButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returned with no data; the caller reacts to the code alone.
                setResult(StaticCodes.RESULT_SKIP_WAYPOINT);
                finish();
            }
        });
    }

    private void setSettingsButton(){
        Button settingsButton = (Button) findViewById(R.id.btnMenuSettings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MenuActivity.this, SettingsActivity.class);
                // Not finished here, so returning from settings shows the menu again.
                startActivity(intent);
            }
        });
    }

    private void setLoadGPXButton(){
        Button button = (Button) findViewById(R.id.btnLoadGpx);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker accepts at most one file, and its file type "GPX" matches the .gpx
                // extension; the selection comes back through onActivityResult.
                String[] fileTypes = new String[1];
                fileTypes[0] = ".gpx";
                ArrayList<String> documentsPaths = new ArrayList<>();
                documentsPaths.add(Environment.getExternalStorageDirectory().getAbsolutePath() + OfflineRoutesHandler.filePath);
                FilePickerBuilder.getInstance().setMaxCount(1)
                        .addFileSupport("GPX", fileTypes)
                        .showFolderView(true)
                        .enableDocSupport(true)
                        .enableOrientation(true)
                        .setActivityTheme(R.style.Theme_AppCompat)
                        .pickFile(MenuActivity.this);
            }
        });
    }

    private void setFuelButton(){
        Button button = (Button) findViewById(R.id.btnFuel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position and route this menu was started with are forwarded to the fuel
                // screen.
                Intent menuIntent = getIntent();


                Intent intent = new Intent(MenuActivity.this, GoToFuelStationActivity.class);

                // A missing lat, lng or bearing is sent as 0. The route is copied only when it is
                // present.
                intent.putExtra("lat", menuIntent.getDoubleExtra("lat", 0));
                intent.putExtra("lng", menuIntent.getDoubleExtra("lng", 0));
                intent.putExtra("bearing", menuIntent.getFloatExtra("bearing", 0));
                String route = menuIntent.getStringExtra("route");
                if(route != null)
                    intent.putExtra("route", menuIntent.getStringExtra("route"));

                // REQUEST_FUEL_CODE lets onActivityResult recognise a picked station and forward
                // it.
                startActivityForResult(intent, StaticCodes.REQUEST_FUEL_CODE);
            }
        });
    }

    /**
     * Clears the login flag, deletes the stored user rows and logs out of the Facebook login SDK.
     * The menu then updates its buttons in place instead of closing.
     */
    private void logoutUser(){
        sessionManager.setLogin(false);
        userDB.deleteUsers();
        LoginManager.getInstance().logOut();
        setMenu(false);
    }

    private void refreshUserSession(){
        // Each object is created only when it is missing, so repeated calls reuse them; the user
        // details are reread on every call.
        if(sessionManager == null) sessionManager = new SessionManager(getApplicationContext());
        if(userDB == null) userDB = new SQLDatabaseHandler(getApplicationContext());
        user = userDB.getUserDetails();
    }
}
