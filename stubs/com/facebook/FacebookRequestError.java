// Stand-in for the Facebook SDK's FacebookRequestError: Facebook sign-in is an outside service not rebuilt here.
package com.facebook;

/**
 * Why a Graph request failed.
 */
public class FacebookRequestError {
}
