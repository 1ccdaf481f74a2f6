// Stand-in for the Mapbox map SDK's Icon: the real SDK needs a native renderer that cannot run on the JVM.
package com.mapbox.mapboxsdk.annotations;

import android.graphics.Bitmap;

/**
 * A marker image.
 */
public class Icon
{
    private final Bitmap bitmap;

    Icon(Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap()
    {
        return bitmap;
    }
}
