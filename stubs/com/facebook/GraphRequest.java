// Stand-in for the Facebook SDK's GraphRequest: Facebook sign-in is an outside service not rebuilt here, so nobody is signed in.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * A request to Facebook's Graph API.
 */
public class GraphRequest {

    /**
     * Gets the answer to a request, on the main thread.
     */
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.callback = callback;
    }

    /**
     * Nobody is signed in with Facebook, so the Graph API is never asked: the callback gets an
     * error, on the main thread.
     */
    public void executeAsync() {
        final GraphResponse response = new GraphResponse(null, new FacebookRequestError());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(response);
            }
        });
    }
}
