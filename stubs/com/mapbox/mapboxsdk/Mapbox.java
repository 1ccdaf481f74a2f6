// Stand-in for the Mapbox map SDK's Mapbox: the real SDK needs a native renderer that cannot run on the JVM.
package com.mapbox.mapboxsdk;

import android.content.Context;

/**
 * Nothing to start: the stand-in map needs no access token. No Context is kept.
 */
public final class Mapbox
{
    private static final Mapbox INSTANCE = new Mapbox();

    private Mapbox()
    {
    }

    public static Mapbox getInstance(Context context, String token)
    {
        return INSTANCE;
    }
}
