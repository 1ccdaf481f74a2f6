// Stand-in for Google Places' Place: the Places autocomplete library is not served by any registry.
package com.google.android.gms.location.places;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;
import java.util.Locale;

/**
 * A place: its id, name, address and position, plus the details the app does not read.
 */
public interface Place {

    String getId();

    List<Integer> getPlaceTypes();

    CharSequence getAddress();

    Locale getLocale();

    CharSequence getName();

    LatLng getLatLng();

    LatLngBounds getViewport();

    Uri getWebsiteUri();

    CharSequence getPhoneNumber();

    float getRating();

    int getPriceLevel();

    CharSequence getAttributions();

    Place freeze();

    boolean isDataValid();
}
