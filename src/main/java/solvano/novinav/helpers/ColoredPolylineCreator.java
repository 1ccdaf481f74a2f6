package solvano.novinav.helpers;

import android.graphics.Color;
import android.os.AsyncTask;

import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds map polylines from a JSON array of points with "lat", "lon" and "vibration" fields. The
 * work runs in AsyncTasks, and results are delivered on the main thread.
 */
public class ColoredPolylineCreator {
    public interface OnPolyLineReadyListener{
        void polylineReady(final PolylineOptions polylineOptions, final int counter);
    }
    private OnPolyLineReadyListener listener;
    private OnMinMaxFoundListener minMaxFoundListener;

    private int multiplier;
    private int counter;
    private JSONArray myData;

    public void setOnPolylineReadyListener(OnPolyLineReadyListener listener){
        this.listener = listener;
    }

    public void setOnMinMaxFoundListener(OnMinMaxFoundListener listener){
        this.minMaxFoundListener = listener;
    }

    /**
     * Reads the array stored by getMinMaxValues, so that method must be called first. counter is
     * the index into the array, the line runs from that entry to the next, and counter is passed
     * back with the result.
     */
    public void createPolylineFromVibrationData(int counter){
        CreatePolyLineFromData polyLineFromData = new CreatePolyLineFromData();
        polyLineFromData.execute(counter);
    }

    /**
     * The list holds the minimum at index 0 and the maximum at index 1, both null when no entry
     * has a vibration value.
     */
    private void onMinMaxFound(ArrayList<Integer> minMvalues){
        if(minMvalues.get(0) != null && minMvalues.get(1) != null)
            multiplier = (minMvalues.get(1) - minMvalues.get(0)) / 100;
        multiplier = 2;
        minMaxFoundListener.minMaxFound(minMvalues);
    }

    /**
     * Stores the array for later polyline calls, then scans it in the background.
     */
    public void getMinMaxValues(JSONArray data){
        this.myData = data;
        GetMaxAndMinValue minMax = new GetMaxAndMinValue();
        minMax.execute(data);
    }

    public interface OnMinMaxFoundListener{
        void minMaxFound(ArrayList<Integer> minMax);
    }

    private class CreatePolyLineFromData extends AsyncTask<Integer, Void, PolylineOptions>{
        // Each task keeps its own index, so a later task cannot change the one passed back.
        private int counter;

        @Override
        protected PolylineOptions doInBackground(Integer... params) {
            counter = params[0];
            PolylineOptions polylineOptions = null;

            try{
                // get two location values of data: the entry and the next one
                JSONObject l1 = new JSONObject(myData.getString(params[0]));
                JSONObject l2 = new JSONObject(myData.getString(params[0] + 1));
                int vib1 = l1.getInt("vibration");
                int vib2 = l2.getInt("vibration");

                int vib = (vib1+vib2) / 2;

                int value = counter*255/100;
                int alpha = ((100-counter)*255/100);
                LatLng[] latLngs = new LatLng[2];
                latLngs[0] = new LatLng(l1.getDouble("lat"), l1.getDouble("lon"));
                latLngs[1] = new LatLng(l2.getDouble("lat"), l2.getDouble("lon"));
                polylineOptions = new PolylineOptions()
                        .add(latLngs)
                        .color(Color.parseColor("#0277BD")) // novi_blue_color
                        .width(6);

            }catch(Exception e){
                e.printStackTrace();
            }
            // The result is null when the entry or the next one is missing or lacks a field, and
            // the listener then receives null.
            return polylineOptions;
        }

        @Override
        protected void onPostExecute(PolylineOptions polylineOptions) {
            super.onPostExecute(polylineOptions);
            listener.polylineReady(polylineOptions, counter);
        }
    }

    private class GetMaxAndMinValue extends AsyncTask<JSONArray, Void, ArrayList<Integer>>{

        @Override
        protected ArrayList<Integer> doInBackground(JSONArray... params) {
            JSONArray locations = params[0];
            JSONObject obj;
            Integer maxValue = null;
            Integer minValue = null;
            Double tmp;
            // Every entry is scanned. Entries without "vibration" are skipped, and if no entry is
            // valid both values stay null.
            for(int i=0; i<locations.length(); i++){
                try{
                    obj = new JSONObject(locations.get(i).toString());
                    tmp = obj.getDouble("vibration");
                    // Comparison uses the full double, but the stored value is truncated, so 3.7
                    // is kept as 3.
                    if(minValue == null || tmp < minValue) minValue = tmp.intValue();
                    if(maxValue == null || tmp > maxValue) maxValue = tmp.intValue();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            ArrayList<Integer> minMaxValues = new ArrayList<>();
            minMaxValues.add(0, minValue);
            minMaxValues.add(1,maxValue);
            return minMaxValues;
        }

        @Override
        protected void onPostExecute(ArrayList<Integer> integers) {
            super.onPostExecute(integers);
            ColoredPolylineCreator.this.onMinMaxFound(integers);
        }
    }
}
