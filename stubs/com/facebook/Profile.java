// Stand-in for the Facebook SDK's Profile: Facebook sign-in is an outside service not rebuilt here, so nobody is signed in.
package com.facebook;

/**
 * The Facebook profile of the signed-in user.
 */
public class Profile {

    /**
     * Nobody is signed in with Facebook, so there is no profile.
     */
    public static Profile getCurrentProfile() {
        return null;
    }
}
