package solvano.novinav.helpers.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Persists only the login flag, in a private preferences file.
 */
public class SessionManager {
    // LogCat tag
    private static String TAG = SessionManager.class.getSimpleName();

    // Shared preferences
    SharedPreferences pref;

    // Editor for Shared preferences
    SharedPreferences.Editor editor;

    // Context
    Context _context;

    // Shared pref mode
    int PRIVATE_MODE = 0;

    // Shared preferences file name
    private static final String PREF_NAME = "AndroidHiveLogin";

    private static final String KEY_IS_LOGGEDIN = "isLoggedIn";

    public SessionManager(Context context) {
        this._context = context;
        // 0 is the value of Context.MODE_PRIVATE.
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    /**
     * Sets the login state of the user.
     */
    public void setLogin(boolean isLoggedIn) {

        editor.putBoolean(KEY_IS_LOGGEDIN, isLoggedIn);
        // commit changes
        editor.commit();
        Log.d(TAG, "User login session modified!");
    }

    /**
     * Gets the current login state of the user.
     */
    public boolean isLoggedIn(){
        // Returns false when the flag was never stored.
        return pref.getBoolean(KEY_IS_LOGGEDIN, false);
    }
}
