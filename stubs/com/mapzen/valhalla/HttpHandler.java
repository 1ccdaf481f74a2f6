// Stand-in for the Valhalla routing client's HttpHandler (com.mapzen): no served release of the
// client has the form this app calls; here it only carries the address of the routing service.
package com.mapzen.valhalla;

/**
 * The routing service's address. Requests go to endpoint + "route", so endpoint ends with "/".
 */
public class HttpHandler {

    /** Base address of the routing service; the host points it at its own server. */
    public static String endpoint = "https://valhalla.example/";

    public HttpHandler() {}
}
