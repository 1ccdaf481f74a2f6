// Stand-in for the Facebook SDK's AccessToken: Facebook sign-in is an outside service not rebuilt here, so nobody is signed in.
package com.facebook;

/**
 * The Facebook access token of the signed-in user.
 */
public class AccessToken {

    /**
     * Nobody is signed in with Facebook, so there is no token.
     */
    public static AccessToken getCurrentAccessToken() {
        return null;
    }
}
