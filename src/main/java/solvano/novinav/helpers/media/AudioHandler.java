/*
 * Controls whatever app is playing media by sending media key presses through the system
 * AudioManager, and reads whether music is playing. Each public method takes a Context and first
 * makes sure the shared AudioManager exists, so any method can be the first one called. Every key
 * press is sent as a down event followed by an up event with the same key code.
 */
package solvano.novinav.helpers.media;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;

public class AudioHandler extends Activity {


    /**
     * Fetched from the Context given to the first call and kept for all later calls; Contexts
     * passed afterwards are not used to look it up again.
     */
    private AudioManager audioManager;
    public AudioHandler(){

    }

    /**
     * Picks pause or play from the current playback state: when music is active it sends a pause
     * key, otherwise a play key, so repeated calls alternate as long as the player reacts to the
     * keys.
     */
    public void playPause(Context context){
        if(audioManager == null){
            audioManager =(AudioManager) context.getSystemService(AUDIO_SERVICE);
        }
        boolean isPlaying = audioManager.isMusicActive();
        if(isPlaying){
            //media is active, send command to pause

            KeyEvent downKey = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
            KeyEvent upKey = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE);

            // The down event and then the up event together make one complete press of the key.
            audioManager.dispatchMediaKeyEvent(downKey);
            audioManager.dispatchMediaKeyEvent(upKey);
        }else{
            //start music player
            KeyEvent downKey = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
            KeyEvent upKey = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY);

            audioManager.dispatchMediaKeyEvent(downKey);
            audioManager.dispatchMediaKeyEvent(upKey);
        }

    }

    public void next(Context context){
        if(audioManager == null){
            audioManager =(AudioManager) context.getSystemService(AUDIO_SERVICE);
        }
        KeyEvent downKey = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
        KeyEvent upKey = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
        audioManager.dispatchMediaKeyEvent(downKey);
        audioManager.dispatchMediaKeyEvent(upKey);
    }

    public void previous(Context context){
        if(audioManager == null){
            audioManager =(AudioManager) context.getSystemService(AUDIO_SERVICE);
        }
        KeyEvent downKey = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        KeyEvent upKey = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        audioManager.dispatchMediaKeyEvent(downKey);
        audioManager.dispatchMediaKeyEvent(upKey);
    }

    public boolean isMusicActive(Context context){
        if(audioManager == null){
            audioManager =(AudioManager) context.getSystemService(AUDIO_SERVICE);
        }
        return audioManager.isMusicActive();
    }

    /**
     * Plays the standard key-click sound effect; no media key is sent.
     */
    public void playSound(Context context){
        if(audioManager == null){
            audioManager =(AudioManager) context.getSystemService(AUDIO_SERVICE);
        }
        audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
    }

    public static final String SERVICECMD = "com.android.music.musicservicecommand";
    public static final String CMDTOGGLEPAUSE = "togglepause";
    public static final String CMDSTOP = "stop";
    public static final String CMDPAUSE = "pause";
    public static final String CMDPREVIOUS = "previous";
    public static final String CMDNEXT = "next";
    public static final String CMDNAME = "command";


}
