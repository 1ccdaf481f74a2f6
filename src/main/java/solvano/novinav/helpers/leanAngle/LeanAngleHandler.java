package solvano.novinav.helpers.leanAngle;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.OrientationEventListener;

/**
 * Polls the latest orientation reading on a fixed interval and reports it to one listener as a
 * tilt angle.
 */
public class LeanAngleHandler {

    private onLeanAngleChangedListener mListener;

    public interface onLeanAngleChangedListener{
        void onLeanAngleChanged(int angle);
    }

    private Runnable timer;
    private Handler handler = new Handler();
    private OrientationEventListener listener;
    private int DEFAULT_UPDATE_INTERVAL = 100;
    private int interval = DEFAULT_UPDATE_INTERVAL;

    private int angle;
    private int currentState;

    public LeanAngleHandler(Context context){
        listener = new OrientationEventListener(context, 100) {
            @Override
            public void onOrientationChanged(int orientation) {
                // The raw angle and the configuration orientation are stored together, so each
                // timer tick reads a matching pair.
                angle = orientation;
                currentState = context.getResources().getConfiguration().orientation;
            }
        };
        listener.enable();
    }

    public void setOnLeanAngleChangedListener(onLeanAngleChangedListener listener){
        mListener = listener;
    }

    public void start(){
        // This guard keeps repeated start calls from creating a second polling loop.
        if(timer == null){
            timer = new Runnable() {
                @Override
                public void run() {
                    int angle = getAngle();
                    if(mListener != null){
                        mListener.onLeanAngleChanged(angle);
                    }
                    handler.postDelayed(this,interval);
                }
            };
            // The first tick runs at once, and each run reposts itself after interval ms, so the
            // loop keeps going until stop.
            timer.run();
        }
    }

    /**
     * Ends the polling loop and the orientation listener; the owning screen calls it when it is
     * destroyed.
     */
    public void stop(){
        handler.removeCallbacks(timer);
        timer = null;
        listener.disable();
    }

    /*
    * Calculates the tilt angle in landscape and portrait mode. The tilt angle
    * is calculated from the point where the device is horizontal.
    * */
    private int getAngle(){
        // 90 is returned when no branch matches, such as an exact 0 or 180 in landscape or an
        // unknown reading of -1. Examples: landscape 120 gives 120, landscape 250 gives 70,
        // portrait 300 gives 30, portrait 45 gives 135.
        int a = 90;

        if(currentState == Configuration.ORIENTATION_LANDSCAPE){
            //In landscape mode
            if(angle > 0 && angle < 180){
                //on right side
                a = angle;
            }else if(angle > 180 && angle < 360){
                //on left side
                a = angle - 180;
            }
        }else if(currentState == Configuration.ORIENTATION_PORTRAIT){
            //in portrait
            if(angle >= 270 && angle <= 360){
                //on right side
                a = angle - 270;
            }else if(angle >= 0 && angle <= 90){
                //on left side
                a = angle + 90;
            }
        }


        return a;
    }
}
