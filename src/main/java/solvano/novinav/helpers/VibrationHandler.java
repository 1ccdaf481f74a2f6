package solvano.novinav.helpers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer and produces a vibration figure from changes in x + y.
 */
public class VibrationHandler implements SensorEventListener{

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private float averageSpeed = 0;
    private float addedSpeed = 0;
    private long lastUpdate = 0;
    private long lastEvent;
    private float last_x;
    private float last_y;
    private int count;

    public void start(Context context){
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        lastUpdate = System.currentTimeMillis();
        count = 1;
    }

    /**
     * Unregisters the accelerometer listener; the owning screen calls it when it is destroyed.
     */
    public void stop(){
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor mySensor = event.sensor;

        if(mySensor.getType() == Sensor.TYPE_ACCELEROMETER){

            // Only the x and y axes are used.
            float x = event.values[SensorManager.DATA_X];
            float y = event.values[SensorManager.DATA_Y];

            long time = System.currentTimeMillis();

            // The first reading is the base the changes are measured from.
            if(lastEvent == 0){
                last_x = x;
                last_y = y;
            }

            // sample at most every 100 ms
            if((time - lastEvent) > 100){
                lastEvent = time;
                count++;
                // Each sample adds its change to the sum.
                addedSpeed += Math.abs((x+y - last_x - last_y));
                last_x = x;
                last_y = y;
            }
        }

    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Not used
    }

    /**
     * Divides the sum of the samples' changes by the sample count since start or reset. count
     * starts at 1, so the divisor is never zero.
     */
    public float getAverageVibration(){
        averageSpeed = addedSpeed / count;
        return averageSpeed;
    }

    /**
     * Restarts the count at 1 to match start() and clears the sum.
     */
    public void resetData(){
        lastUpdate = System.currentTimeMillis();
        averageSpeed = 0;
        addedSpeed = 0;
        count = 1;
    }
}
