// Stand-in for Google Places' AutocompleteFilter: the Places autocomplete library is not served by any registry.
package com.google.android.gms.location.places;

/**
 * A filter for the place picker's suggestions. The app passes none, so it has no criteria.
 */
public class AutocompleteFilter {
}
