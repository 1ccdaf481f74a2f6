/*
 * Builds a Mapbox polyline from a route's geometry on a background task and hands it to a listener
 * on the main thread. A null route starts no task. There is no error callback, and the listener is
 * called without a null check, so it must be set before getPolyline.
 */
package solvano.novinav.helpers.route;

import android.os.AsyncTask;
import android.util.Log;

import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapzen.model.ValhallaLocation;
import com.mapzen.valhalla.Route;

import java.util.ArrayList;

public class PolylineCreator {

    private PolylineCreatorListener mListener;

    public void setPolyLineCreatorListener(PolylineCreatorListener polyLineCreatorListener) {
        mListener = polyLineCreatorListener;
    }

    /**
     * A null route is ignored silently, and the listener is never called.
     */
    public void getPolyline(Route route) {
        if(route!=null){
            PolylineExtractor extractor = new PolylineExtractor();
            extractor.execute(route);
        }
    }

    private class PolylineExtractor extends AsyncTask<Route, Void, LatLng[]> {

        @Override
        protected LatLng[] doInBackground(Route... route) {
            // The whole raw route JSON is logged at error level on every call.
            Log.e("rawroute", route[0].rawRoute.toString());
            ArrayList<ValhallaLocation> l = route[0].getGeometry();
            LatLng[] points = new LatLng[l.size()];
            // One LatLng is made for each geometry point, in order. An empty geometry gives an
            // empty polyline.
            for (int i = 0; i < l.size(); i++)
                points[i] = new LatLng(l.get(i).getLatitude(), l.get(i).getLongitude());

            return points;
        }

        @Override
        protected void onPostExecute(LatLng[] points) {
            mListener.onPolylineReady(new PolylineOptions().add(points));
        }
    }

    public interface PolylineCreatorListener {
        void onPolylineReady(PolylineOptions polylineOptions);
    }
}
