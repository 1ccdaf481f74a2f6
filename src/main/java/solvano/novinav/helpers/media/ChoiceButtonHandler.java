/*
 * Holds which of two choices, music or zoom, is selected; setCurrentChoice stores the given string
 * as is and getSelectedChoice returns it.
 */
package solvano.novinav.helpers.media;

import android.app.Activity;
import android.util.Log;
import android.widget.ImageButton;

public class ChoiceButtonHandler extends Activity {

    private String currentChoice;
    public static final String CHOICE_BUTTON_MUSIC = "music";
    public static final String CHOICE_BUTTON_ZOOM = "zoom";

    public ChoiceButtonHandler(){
        // Zoom is the selected choice until setCurrentChoice is called.
        currentChoice = CHOICE_BUTTON_ZOOM;
    }

    public String getSelectedChoice(){
        return currentChoice;
    }

    public void setCurrentChoice(String newChoice, ImageButton btnMusic, ImageButton btnZoom){

        try{
            //update current choice
            currentChoice = newChoice;
        }catch (Exception ex){
            Log.e("TRP",ex.getMessage());
        }
    }
}
