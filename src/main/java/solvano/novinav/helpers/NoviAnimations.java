/*
 * Static helpers fade views in or out with a one-second alpha animation and toggle their
 * visibility. An instance runs a one-shot delay on a supplied Timer and then tells a listener.
 * setTimer and setOnTimerFinishedListener must be called before executeTimer, which uses both.
 */
package solvano.novinav.helpers;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class NoviAnimations {

    /**
     * Each fade method sets its flag to false at the start and back to true before it returns, all
     * within the same call.
     */
    public static boolean fadedOut = true;
    public static boolean fadedIn = false;

    private TimerTask myTimerTask;
    private Timer myTimer;
    private onTimerFinishedListener myOnTimerFinishedListener;

    public interface onTimerFinishedListener{
        void onTimerFinished(boolean finished);
    }

    public static void startFadeOut(View view) {
        fadedOut = false;
        //fade out
        Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(1_000);
        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeOut);
        view.startAnimation(animation);
        // startAnimation returns at once, so the visibility is set in the same call as the fade
        // starts.
        view.setVisibility(View.GONE);
        fadedOut = true;
    }

    public static void startFadeOut(ArrayList<View> views) {
        fadedOut = false;
        int len = views.size();
        // Each view gets its own animation, the same as the single-view overload.
        for(int i=0;i < len; i++){
            View view = views.get(i);
            //fade out
            Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(1_000);
            AnimationSet animation = new AnimationSet(false);
            animation.addAnimation(fadeOut);
            view.startAnimation(animation);
            view.setVisibility(View.GONE);
        }

        fadedOut = true;
    }

    public static void startFadeIn(View view){
        fadedIn = false;
        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(1_000);
        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeIn);
        view.startAnimation(animation);
        view.setVisibility(View.VISIBLE);
        fadedIn = true;
    }

    /**
     * INVISIBLE or GONE becomes VISIBLE, and VISIBLE becomes GONE.
     */
    public static void toggleUseButtons(View view){
        if(view.getVisibility() == View.INVISIBLE || view.getVisibility() == View.GONE)
            view.setVisibility(View.VISIBLE);
        else
            view.setVisibility(View.GONE);
    }

    public void setOnTimerFinishedListener(onTimerFinishedListener listener){
        myOnTimerFinishedListener = listener;
    }

    public void setTimer(Timer timer){
        myTimer = timer;
    }

    /**
     * A call cancels the task pending from the previous call, so only the latest delay reports.
     * The new task runs once after delay milliseconds on the Timer's own thread, not on the UI
     * thread.
     */
    public void executeTimer( int delay){
        if (myTimerTask == null) {
            myTimerTask = new TimerTask() {
                @Override
                public void run() {
                    myOnTimerFinishedListener.onTimerFinished(true);
                }
            };
        }else{
            myTimerTask.cancel();

        }
        // Removes cancelled tasks from the Timer's queue.
        myTimer.purge();
        myTimerTask = new TimerTask() {
            @Override
            public void run() {
                myOnTimerFinishedListener.onTimerFinished(true);
            }
        };
        myTimer.schedule(myTimerTask, delay);
    }
}
