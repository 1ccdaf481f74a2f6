/*
 * Reads and writes the app's user settings in one private SharedPreferences file. Each setting has
 * a private key and a getter that returns a fixed default when nothing has been saved yet, paired
 * with a saver that stores the given string without checking it against the public constants. The
 * public constants are the values callers pass and compare against; zoom is the one setting that
 * is not a string choice, being stored as text and parsed back to a Double.
 */
package solvano.novinav.helpers.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHandler {

    //route styles
    public static final String PR_ROUTE_MODE_CAR = "mode_car";
    public static final String PR_ROUTE_MODE_WALKING = "mode_walking";
    public static final String PR_ROUTE_MODE_BICYCLE = "mode_bicycle";

    //mapstyles
    public static final String PR_MAP_STYLE_LIGHT = "mapbox://styles/mapbox/light-v9";
    public static final String PR_MAP_STYLE_DARK = "mapbox://styles/mapbox/dark-v9";
    public static final String PR_MAP_STYLE_SATELLITE = "mapbox://styles/mapbox/satellite-v9";
    public static final String PR_MAP_STYLE_OUTDOORS = "mapbox://styles/mapbox/outdoors-v9";
    public static final String PR_MAP_STYLE_STREETS = "mapbox://styles/mapbox/streets-v9";
    public static final String PR_MAP_STYLE_SATELLITE_STREETS = "mapbox://styles/mapbox/satellite-streets-v9";

    /**
     * Shared on and off values used by the friends-locations, rerouting and tilt settings.
     */
    public static final String PR_DISABLED = "disabled";
    public static final String PR_ENABLED = "enabled";

    public static final String PR_CHOICE_ZOOM = "choice-zoom";
    public static final String PR_CHOICE_MUSIC = "choice-music";

    /**
     * Values for the tilt meter setting.
     */
    public static final String PR_TILT_METER_SHOW = "show-meter";
    public static final String PR_TILT_METER_HIDE = "hide-meter";

    /**
     * Looked up once from the first Context passed to any getter or saver and reused afterwards.
     */
    private SharedPreferences mSharedPreferences;

    private SharedPreferences getSharedPreferences(Context context) {
        if (mSharedPreferences != null) {
            return mSharedPreferences;
        } else {
            // Every instance opens this same file name in private mode, so separate
            // PreferenceHandler objects read and write the same settings.
            String PREFERENCE_KEY_FILE = "solvano.novi.PREFERENCE_KEY_FILE";
            mSharedPreferences = context.getSharedPreferences(PREFERENCE_KEY_FILE, Context.MODE_PRIVATE);
            return mSharedPreferences;
        }
    }

    private static final String PR_ROUTE_MODE = "route_mode";

    public String getRouteStyle(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        return sp.getString(PR_ROUTE_MODE, PR_ROUTE_MODE_CAR);
    }

    public void saveRouteStyle(Context context, String routeMode) {
        SharedPreferences sp = getSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PR_ROUTE_MODE, routeMode);
        // apply updates the in-memory values at once and writes the file in the background, so a
        // getter called right after already sees the new value.
        editor.apply();
    }

    private static final String PR_MAP_STYLE = "map_style";

    public String getMapStyle(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        // Defaults to the streets style when no map style was saved.
        return sp.getString(PR_MAP_STYLE, PR_MAP_STYLE_STREETS);
    }

    public void saveMapStyle(Context context, String mapStyle) {
        SharedPreferences sp = getSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PR_MAP_STYLE, mapStyle);
        editor.apply();
    }

    private static final String PR_FRIENDS_LOCATIONS = "show_friends_locations";

    public String getShowFriendsLocationPref(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        // Friends' locations stay disabled until a setting is saved, while rerouting and tilt
        // default to enabled.
        return sp.getString(PR_FRIENDS_LOCATIONS, PR_DISABLED);
    }

    public void saveShowFriendsLocationPref(Context context, String setting) {
        SharedPreferences sp = getSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PR_FRIENDS_LOCATIONS, setting);
        editor.apply();
    }

    private static final String PR_REROUTING = "rerouting";

    public String getReroutingPref(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        return sp.getString(PR_REROUTING, PR_ENABLED);
    }

    public void saveReroutingPref(Context context, String setting) {
        SharedPreferences sp = getSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PR_REROUTING, setting);
        editor.apply();
    }

    private static final String PR_ZOOM = "zoom";

    /**
     * Stored as text, so the default string 15 parses to 15.0 and a saved 16.5 comes back as 16.5;
     * a stored value that is not a number makes parseDouble throw NumberFormatException.
     */
    public Double getZoomPref(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        return Double.parseDouble(sp.getString(PR_ZOOM, "15"));
    }

    /**
     * zoom must not be null, since its toString result is what gets stored; for example 17.0 is
     * saved as the string 17.0.
     */
    public void saveZoomPref(Context context, Double zoom) {
        SharedPreferences sp = getSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PR_ZOOM, zoom.toString());
        editor.apply();
    }

    private static final String PR_TILT = "tilt";

    public String getTiltPref(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        return sp.getString(PR_TILT, PR_ENABLED);
    }

    public void saveTiltPref(Context context, String setting) {
        SharedPreferences sp = getSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PR_TILT, setting);
        editor.apply();
    }

    private static final String PR_CHOICE = "choice";

    public String getChoicePref(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        // Defaults to the zoom choice, the PR_CHOICE_ZOOM value.
        return sp.getString(PR_CHOICE, PR_CHOICE_ZOOM);
    }

    public void saveChoicePref(Context context, String setting) {
        SharedPreferences sp = getSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PR_CHOICE, setting);
        editor.apply();
    }

    private static final String PR_TILT_METER = "tilt-meter";

    public String getTiltMeterPref(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        // The tilt meter stays hidden until show-meter is saved.
        return sp.getString(PR_TILT_METER, PR_TILT_METER_HIDE);
    }

    public void saveTiltMeterPref(Context context, String setting) {
        SharedPreferences sp = getSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PR_TILT_METER, setting);
        editor.apply();
    }
}
