// Stand-in for the Mapbox map SDK's IconFactory: the real SDK needs a native renderer that cannot run on the JVM.
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;
import android.graphics.BitmapFactory;

/**
 * Makes marker icons from the app's resources. Each call of getInstance gives a new factory, so no
 * Context is kept in a static field.
 */
public class IconFactory
{
    private final Context context;

    private IconFactory(Context context)
    {
        this.context = context;
    }

    public static IconFactory getInstance(Context context)
    {
        return new IconFactory(context);
    }

    public Icon fromResource(int resourceId)
    {
        return new Icon(BitmapFactory.decodeResource(context.getResources(), resourceId));
    }
}
