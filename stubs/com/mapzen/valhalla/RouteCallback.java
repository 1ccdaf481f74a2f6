// Stand-in for the Valhalla routing client's RouteCallback (com.mapzen): no served release of the
// client has the form this app calls (failure(int, String) among others).
package com.mapzen.valhalla;

import org.jetbrains.annotations.NotNull;

/**
 * Receives the answer of Router.fetch on the main thread.
 */
public interface RouteCallback {

    void success(@NotNull Route route);

    /**
     * statusCode is the HTTP status, or -1 when no answer arrived.
     */
    void failure(int statusCode, @NotNull String message);
}
