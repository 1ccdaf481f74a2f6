/*
 * Converts a route's geometry into Mapbox polyline options on a background thread and reports the
 * result on the main thread through a listener. doInBackground builds the options, and any
 * exception leaves them null. onPostExecute turns that null into an error callback. A listener set
 * after the task finishes misses the result.
 */
package solvano.novinav.helpers.route;

import android.os.AsyncTask;

import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapzen.model.ValhallaLocation;
import com.mapzen.valhalla.Route;

import java.util.ArrayList;

public class AsyncPolylineCreator extends AsyncTask<Route,Void, PolylineOptions> {
    private OnFinishedListener mOnfinishedListener;

    public interface OnFinishedListener{
        void onSucces(PolylineOptions polylineOptions);
        void onError(String error);
    }

    public void setOnfinishedListener(OnFinishedListener listener){
        mOnfinishedListener = listener;
    }
    @Override
    protected PolylineOptions doInBackground(Route... route) {
        PolylineOptions options = null;
        try{
            // Only the first route passed to execute is read. Any further routes are ignored.
            ArrayList<ValhallaLocation> geometryList = route[0].getGeometry();
            LatLng[] locations= new LatLng[geometryList.size()];
            ValhallaLocation geo;
            LatLng tmp;
            int len = geometryList.size();
            // Geometry points are copied in order, so the polyline follows the route's point
            // sequence.
            for (int i = 0;i<len;i++){
                geo = geometryList.get(i);
                tmp = new LatLng(geo.getLatitude(),geo.getLongitude());
                locations[i]=tmp;
            }
            options = new PolylineOptions().add(locations);
        }
        catch (Exception e){

        }return options;
    }

    @Override
    protected void onPostExecute(PolylineOptions polylineOptions) {
        // With no listener, both the result and the error are dropped silently.
        if(mOnfinishedListener!=null){
            if (polylineOptions!=null){
                mOnfinishedListener.onSucces(polylineOptions);
            }
            else
                mOnfinishedListener.onError("Error while building polylineOptions");
        }
    }
}
