// Stand-in for the Facebook SDK's HttpMethod: Facebook sign-in is an outside service not rebuilt here.
package com.facebook;

/**
 * The HTTP method of a Graph request.
 */
public enum HttpMethod {
    GET,
    POST,
    DELETE
}
