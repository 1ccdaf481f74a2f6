/*
 * Builds the settings screen: each stored preference is loaded into a spinner or checkbox, and
 * changes are written back through one PreferenceHandler. onCreate creates the handler before
 * wiring any control, because the checkbox setup reads it immediately. The spinners translate list
 * positions into stored style strings and back. A per-spinner flag tells the first selection
 * callback, which restores the saved value, apart from later user choices. Each checkbox stores
 * its state as one of two strings and gets its listener only after the saved state has been
 * applied.
 */
package solvano.novinav.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import solvano.novinav.R;
import solvano.novinav.helpers.preferences.PreferenceHandler;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Shared by every control and its listeners; stays null until createPreferenceHandler runs.
     */
    private PreferenceHandler preferenceHandler;
    /**
     * True until the map style spinner's first selection callback has restored the stored style;
     * while it is true, that callback reads instead of saving.
     */
    private boolean initMapStyle = true;
    /**
     * Same role as initMapStyle, but for the route style spinner, so each spinner tracks its own
     * first callback.
     */
    private boolean initRouteStyle = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        // Must run before the setters below, because the checkbox setters call the handler right
        // away rather than from a later callback.
        createPreferenceHandler();
        setMapStyleSpinner();
        setShowFriendsLocationCheckBox();
        setReroutingCheckBox();
        setRouteStyleSpinner();
        setTiltCheckBox();
        setAngleMeterCheckBox();
    }

    private void createPreferenceHandler() {
        this.preferenceHandler = new PreferenceHandler();
    }

    /**
     * Fills the map style spinner and installs a listener that restores the stored Mapbox style
     * URL on its first callback and saves the user's later choices.
     */
    private void setMapStyleSpinner() {
        final Spinner mapStyleSpinner = (Spinner) findViewById(R.id.mapStyleSpinner);
        // The order of these entries fixes the positions used by both switches in the listener, so
        // adding or reordering a style means changing all three places; for example Dark is added
        // third and therefore is position 2.
        List<String> mapStyles = new ArrayList<>();
        mapStyles.add(getString(R.string.map_style_outdoors));
        mapStyles.add(getString(R.string.map_style_streets));
        mapStyles.add(getString(R.string.map_style_dark));
        mapStyles.add(getString(R.string.map_style_light));
        mapStyles.add(getString(R.string.map_style_satellite));
        mapStyles.add(getString(R.string.map_style_satellite_streets));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getApplicationContext(), R.layout.novinav_spinner, mapStyles);
        mapStyleSpinner.setAdapter(adapter);
        mapStyleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first selection event only restores the saved style; later ones save the user's choice
                if (preferenceHandler != null && !initMapStyle) {
                    // Picking Dark gives position 2 and saves the dark-v9 URL, which the restore
                    // branch below maps back to position 2 the next time the screen opens.
                    switch (position) {
                        case 0:
                            preferenceHandler.saveMapStyle(getApplicationContext(), "mapbox://styles/mapbox/outdoors-v9");
                            break;
                        case 1:
                            preferenceHandler.saveMapStyle(getApplicationContext(), "mapbox://styles/mapbox/streets-v9");
                            break;
                        case 2:
                            preferenceHandler.saveMapStyle(getApplicationContext(), "mapbox://styles/mapbox/dark-v9");
                            break;
                        case 3:
                            preferenceHandler.saveMapStyle(getApplicationContext(), "mapbox://styles/mapbox/light-v9");
                            break;
                        case 4:
                            preferenceHandler.saveMapStyle(getApplicationContext(), "mapbox://styles/mapbox/satellite-v9");
                            break;
                        case 5:
                            preferenceHandler.saveMapStyle(getApplicationContext(), "mapbox://styles/mapbox/satellite-streets-v9");
                            break;
                    }
                } else {
                    String savedMapStyle = preferenceHandler.getMapStyle(getApplicationContext());
                    // A stored value matching none of these cases leaves the spinner on its
                    // current item, which on the first callback is position 0, Outdoors.
                    switch (savedMapStyle) {
                        case "mapbox://styles/mapbox/outdoors-v9":
                            mapStyleSpinner.setSelection(0);
                            break;
                        case "mapbox://styles/mapbox/streets-v9":
                            mapStyleSpinner.setSelection(1);
                            break;
                        case "mapbox://styles/mapbox/dark-v9":
                            mapStyleSpinner.setSelection(2);
                            break;
                        case "mapbox://styles/mapbox/light-v9":
                            mapStyleSpinner.setSelection(3);
                            break;
                        case "mapbox://styles/mapbox/satellite-v9":
                            mapStyleSpinner.setSelection(4);
                            break;
                        case "mapbox://styles/mapbox/satellite-streets-v9":
                            mapStyleSpinner.setSelection(5);
                            break;
                    }
                    // Cleared only once the stored style has been applied, so every later callback
                    // takes the save branch.
                    initMapStyle = false;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Fills the route style spinner with three travel modes and uses the same restore-then-save
     * scheme as the map style spinner, storing mode strings instead of URLs.
     */
    private void setRouteStyleSpinner() {
        final Spinner spinner = (Spinner) findViewById(R.id.routeStyleSpinner);
        // Entry order defines positions 0 to 2, which must match the mode strings in both switches
        // of the listener.
        List<String> styles = new ArrayList<>();
        styles.add(getString(R.string.route_style_driving));
        styles.add(getString(R.string.route_style_bicycling));
        styles.add(getString(R.string.route_style_walking));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getApplicationContext(), R.layout.novinav_spinner, styles);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first selection event only restores the saved style; later ones save the user's choice
                if (preferenceHandler != null && !initRouteStyle) {
                    // For example Walking is position 2 and is stored as mode_walking; the restore
                    // branch turns mode_walking back into position 2.
                    switch (position) {
                        case 0:
                            preferenceHandler.saveRouteStyle(getApplicationContext(), "mode_car");
                            break;
                        case 1:
                            preferenceHandler.saveRouteStyle(getApplicationContext(), "mode_bicycle");
                            break;
                        case 2:
                            preferenceHandler.saveRouteStyle(getApplicationContext(), "mode_walking");
                            break;
                    }
                } else {
                    String routeStyle = preferenceHandler.getRouteStyle(getApplicationContext());
                    // An unrecognised stored mode leaves the spinner on its first item, Driving.
                    switch (routeStyle) {
                        case "mode_car":
                            spinner.setSelection(0);
                            break;
                        case "mode_bicycle":
                            spinner.setSelection(1);
                            break;
                        case "mode_walking":
                            spinner.setSelection(2);
                            break;
                    }
                    initRouteStyle = false;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Restores and then tracks whether friends' locations are shown, using the strings enabled and
     * disabled.
     */
    private void setShowFriendsLocationCheckBox() {
        CheckBox showFriendsLocationCheckBox = (CheckBox) findViewById(R.id.chkShowFriendsLocations);
        // The stored state is applied before the listener is attached, so restoring it does not
        // write the same value straight back.
        String showFriendsPref = preferenceHandler.getShowFriendsLocationPref(getApplicationContext());
        // Only the exact strings enabled and disabled change the box; any other value leaves the
        // checked state set by the layout.
        switch (showFriendsPref) {
            case "enabled":
                showFriendsLocationCheckBox.setChecked(true);
                break;
            case "disabled":
                showFriendsLocationCheckBox.setChecked(false);
                break;
        }
        showFriendsLocationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The state is stored as a string rather than a boolean, using the same two values
                // that are read back above.
                if (isChecked) {
                    preferenceHandler.saveShowFriendsLocationPref(getApplicationContext(), "enabled");
                } else {
                    preferenceHandler.saveShowFriendsLocationPref(getApplicationContext(), "disabled");
                }
            }
        });
    }

    /**
     * Same restore-first, listen-after pattern as the friends-location box, applied to the
     * rerouting preference.
     */
    private void setReroutingCheckBox() {
        CheckBox reroutingCheckBox = (CheckBox) findViewById(R.id.chkRerouting);
        String pref = preferenceHandler.getReroutingPref(getApplicationContext());
        // Any value other than enabled or disabled leaves the box as the layout defines it.
        switch (pref) {
            case "enabled":
                reroutingCheckBox.setChecked(true);
                break;
            case "disabled":
                reroutingCheckBox.setChecked(false);
                break;
        }
        reroutingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    preferenceHandler.saveReroutingPref(getApplicationContext(), "enabled");
                } else {
                    preferenceHandler.saveReroutingPref(getApplicationContext(), "disabled");
                }
            }
        });
    }

    /**
     * Same pattern again for the map tilt preference.
     */
    private void setTiltCheckBox() {
        CheckBox tiltCheckBox = (CheckBox) findViewById(R.id.chkTiltMap);
        String pref = preferenceHandler.getTiltPref(getApplicationContext());
        switch (pref) {
            case "enabled":
                tiltCheckBox.setChecked(true);
                break;
            case "disabled":
                tiltCheckBox.setChecked(false);
                break;
        }
        tiltCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    preferenceHandler.saveTiltPref(getApplicationContext(), "enabled");
                } else {
                    preferenceHandler.saveTiltPref(getApplicationContext(), "disabled");
                }
            }
        });
    }

    /**
     * Unlike the other boxes, this one reads and writes the tilt meter preference with the values
     * show-meter and hide-meter instead of enabled and disabled.
     */
    private void setAngleMeterCheckBox() {
        CheckBox angeMeterCheckBox = (CheckBox) findViewById(R.id.chkAngleMeter);
        String pref = preferenceHandler.getTiltMeterPref(getApplicationContext());
        switch (pref) {
            case "show-meter":
                angeMeterCheckBox.setChecked(true);
                break;
            case "hide-meter":
                angeMeterCheckBox.setChecked(false);
                break;
        }
        // Attached after the restore above, so only the user's own toggles reach
        // saveTiltMeterPref.
        angeMeterCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    preferenceHandler.saveTiltMeterPref(getApplicationContext(), "show-meter");
                } else {
                    preferenceHandler.saveTiltMeterPref(getApplicationContext(), "hide-meter");
                }
            }
        });
    }
}
