// Stand-in for the Facebook SDK's LoginManager: Facebook sign-in is an outside service not rebuilt here, so nobody is signed in.
package com.facebook.login;

/**
 * Signs the user in and out of Facebook.
 */
public class LoginManager {
    private static LoginManager instance;

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * Nobody is signed in with Facebook (there is no token or profile), so there is nothing to clear.
     */
    public void logOut() {
    }
}
