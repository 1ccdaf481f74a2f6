// Stand-in for the Valhalla routing client's Router (com.mapzen): no served release of the client
// has the form this app calls (setLocationWithType, setLocation(double[], float)).
package com.mapzen.valhalla;

/**
 * Collects the locations and the costing of a route request and fetches it.
 */
public interface Router {

    Router setDriving();

    Router setBiking();

    Router setWalking();

    Router setHttpHandler(HttpHandler httpHandler);

    Router setCallback(RouteCallback callback);

    void clearLocations();

    /**
     * Adds a "break" location; point is {latitude, longitude}.
     */
    void setLocation(double[] point);

    /**
     * Adds a "break" location with the preferred heading (degrees from north) to leave it in.
     */
    void setLocation(double[] point, float heading);

    /**
     * Adds a location of the given Valhalla type, e.g. "break" or "through".
     */
    void setLocationWithType(double[] point, String type);

    /**
     * Sends the request in the background; the callback gets the answer on the main thread.
     */
    void fetch();
}
