/*
 * Holds the absolute addresses of the remote endpoints the app calls, as static strings that other
 * classes read directly; all but the last share one host and script directory, and the last points
 * to the Google Places web service.
 */
package solvano.novinav.helpers.url;

/**
 * No instance is ever needed, because every member is static and callers read fields such as
 * URLConfig.URL_LOGIN directly.
 */
public class URLConfig {

    /**
     * These fields are public and not final, so any code can reassign one at runtime and every
     * later reader in the process sees the new address; each of these ends with a script name and
     * carries no query string, unlike the Places address below.
     */
    public static String URL_LOGIN = "https://backend.example/android_login_api/login.php";
    public static String URL_REGISTER = "https://backend.example/android_login_api/register.php";
    public static String URL_ROUTES = "https://backend.example/android_login_api/routes.php";
    /**
     * Script names mix letter case, so keep each string character for character when editing it.
     */
    public static String URL_DELETE_ROUTE = "https://backend.example/android_login_api/DeleteRoute.php";
    public static String URL_CHECK_EMAIL = "https://backend.example/android_login_api/checkFacebookEmail.php";
    public static String URL_REGISTER_FACEBOOK = "https://backend.example/android_login_api/registerWithFacebook.php";
    public static String URL_SEARCH_USERS = "https://backend.example/android_login_api/userSearch.php";
    public static String URL_ADD_FRIEND = "https://backend.example/android_login_api/addFriendRelation.php";
    public static String URL_CHECK_FRIENDSHIP = "https://backend.example/android_login_api/checkFriendship.php";
    public static String URL_CHECK_FRIEND_REQUEST = "https://backend.example/android_login_api/checkFriendshipRequests.php";
    public static String URL_GET_USER_BY_ID = "https://backend.example/android_login_api/getUserById.php";
    public static String URL_UPDATE_FRIENDSHIP_STATUS = "https://backend.example/android_login_api/updateFriendshipStatus.php";
    public static String URL_GET_PROFILE_PICTURE_ID = "https://backend.example/android_login_api/getProfilePictureUrl.php";
    public static String URL_UPDATE_PROFILE_PICTURE_URL = "https://backend.example/android_login_api/updateProfilePictureUrl.php";
    public static String URL_SAVE_IMAGE = "https://backend.example/android_login_api/saveImage.php";
    public static String URL_GET_FRIENDS = "https://backend.example/android_login_api/getFriends.php";
    public static String URL_GET_FRIENDS_FOR_USER = "https://backend.example/android_login_api/getFriendsFromUser.php";
    public static String URL_GET_ALL_FRIENDS_FROM_NOVI_ID = "https://backend.example/android_login_api/getMultipleFriendsFromNoviID.php";
    public static String URL_UPDATE_USER_LOCATION = "https://backend.example/android_login_api/updateUserLocation.php";
    public static String URL_GET_USER_LOCATION = "https://backend.example/android_login_api/getUserLocation.php";
    /**
     * The Google Places nearby search used to find fuel stations; the query follows the "?".
     */
    public static String URL_PLACES_NEARBY_SEARCH = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?";

}
