// Stand-in for Google Places' PlaceAutocomplete: the picker UI is Google Play services' own app, served by no registry.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;
import java.util.Locale;

/**
 * Starts Google Play services' place picker and reads the place it returns.
 *
 * The picker is asked for with action {@link #ACTION_PICK_PLACE} in package "com.google.android.gms",
 * with the extras {@link #EXTRA_MODE} (int) and {@link #EXTRA_BOUNDS} (LatLngBounds, may be null).
 *
 * Its result Intent carries:
 * - RESULT_OK: "id" (String), "name" (String), "address" (String), "lat" and "lng" (double, degrees);
 * - RESULT_ERROR: "status" (a com.google.android.gms.common.api.Status, as Parcelable).
 */
public class PlaceAutocomplete {

    public static final int MODE_OVERLAY = 2;
    public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER + 1;

    public static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_BOUNDS = "bounds";

    /**
     * Builds the place picker's Intent.
     */
    public static class IntentBuilder {
        private final int mode;
        private LatLngBounds boundsBias;

        public IntentBuilder(int mode) {
            this.mode = mode;
        }

        /**
         * Suggestions inside these bounds come first; null means no bias.
         */
        public IntentBuilder setBoundsBias(LatLngBounds bounds) {
            this.boundsBias = bounds;
            return this;
        }

        /**
         * A filter has no criteria here, so there is nothing to send with it.
         */
        public IntentBuilder setFilter(AutocompleteFilter filter) {
            return this;
        }

        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            Intent intent = new Intent(ACTION_PICK_PLACE);
            intent.setPackage("com.google.android.gms");
            intent.putExtra(EXTRA_MODE, mode);
            intent.putExtra(EXTRA_BOUNDS, boundsBias);
            return intent;
        }
    }

    /**
     * The place the picker returned with RESULT_OK.
     */
    public static Place getPlace(Context context, Intent intent) {
        return new PickedPlace(intent.getStringExtra("id"), intent.getStringExtra("name"),
                intent.getStringExtra("address"),
                new LatLng(intent.getDoubleExtra("lat", 0), intent.getDoubleExtra("lng", 0)));
    }

    /**
     * The status the picker returned with RESULT_ERROR.
     */
    public static Status getStatus(Context context, Intent intent) {
        return intent.getParcelableExtra("status");
    }

    /**
     * A place as the picker returns it: id, name, address and position; no other details.
     */
    private static class PickedPlace implements Place {
        private final String id;
        private final String name;
        private final String address;
        private final LatLng latLng;

        PickedPlace(String id, String name, String address, LatLng latLng) {
            this.id = id;
            this.name = name;
            this.address = address;
            this.latLng = latLng;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public List<Integer> getPlaceTypes() {
            return null;
        }

        @Override
        public CharSequence getAddress() {
            return address;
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
        public LatLng getLatLng() {
            return latLng;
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
            // A negative rating means none is known.
            return -1;
        }

        @Override
        public int getPriceLevel() {
            // A negative price level means none is known.
            return -1;
        }

        @Override
        public CharSequence getAttributions() {
            return null;
        }

        @Override
        public Place freeze() {
            return this;
        }

        @Override
        public boolean isDataValid() {
            return true;
        }
    }
}
