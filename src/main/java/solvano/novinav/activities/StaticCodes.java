/*
 * Holds fixed integer codes that activities use to identify which request opened a screen and how
 * it ended.
 */
package solvano.novinav.activities;

/**
 * Request and result codes passed between the activities.
 */
public class StaticCodes {
    /**
     * Has the same number, 1012, as RESULT_TEST_DONE below.
     */
    public static final int REQUEST_TEST_DONE = 1012;
    public static final int REQUEST_LOAD_ROUTE = 1000;
    public static final int REQUEST_MENU_CODE = 1003;
    public static final int REQUEST_FUEL_CODE = 1005;
    public static final int REQUEST_ROUTE_CONFIG = 1013;

    /**
     * Result codes run from 1001 and interleave with the request codes; every number in this class
     * is distinct except 1012.
     */
    public static final int RESULT_LOCAL_ROUTE = 1001;
    public static final int RESULT_ONLINE_ROUTE = 1002;
    public static final int RESULT_FUEL_STATION_PICKED = 1006;
    public static final int RESULT_SKIP_WAYPOINT = 1009;
    public static final int RESULT_CANCELLED = 1010;
    public static final int RESULT_TEST_DONE = 1012;

    public static int RESULT_CODE_GPX = 1007;
    public static final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1011;
}
