// Stand-in for the Mapbox map SDK's Mapbox: the real SDK needs a native renderer that cannot run on the JVM.
package com.mapbox.mapboxsdk;

import android.content.Context;

/**
 * Keeps the access token the app starts the map SDK with. No Context is kept.
 */
public final class Mapbox
{
    private static final Mapbox INSTANCE = new Mapbox();
    private static String accessToken;

    private Mapbox()
    {
    }

    public static synchronized Mapbox getInstance(Context context, String token)
    {
        accessToken = token;
        return INSTANCE;
    }

    public static synchronized String getAccessToken()
    {
        return accessToken;
    }
}
