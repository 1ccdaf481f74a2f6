/*
 * Checks that the music buttons on the main screen send media key presses through the audio
 * manager, and that the play/pause icon tracks whether music is active. ShadowAudioManager records
 * the dispatched keys and lets the test switch the active state. sentKeys turns that record into
 * readable strings. The second test checks that the icon no longer changes once the main screen
 * has been destroyed.
 */
package solvano.novinav.activities;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import solvano.novinav.Host;
import solvano.novinav.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The music controls send the media keys to the player, and the play/pause icon follows
 * the player.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicControlsTest {

    /**
     * The app uses the same audio manager, so keys the app sends show up here and state set here
     * is seen by the app.
     */
    private final ShadowAudioManager audio = shadowOf((AudioManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE));

    @Test
    public void buttonsSendTheMediaKeysAndThePlayPauseIconFollowsThePlayer() {
        MainActivity activity = Host.openMain();
        activity.findViewById(R.id.btnChoiceMusic).performClick();
        ImageButton playPause = activity.findViewById(R.id.mediaButtonPlayPause);
        // Nothing plays yet, so the button offers play.
        assertEquals(R.mipmap.media_play, icon(playPause));

        activity.findViewById(R.id.mediaButtonPrevious).performClick();
        playPause.performClick();
        // Each button sends one down and one up event, and play/pause sends PLAY while no music is
        // active.
        assertEquals(Arrays.asList(
                "down " + KeyEvent.KEYCODE_MEDIA_PREVIOUS, "up " + KeyEvent.KEYCODE_MEDIA_PREVIOUS,
                "down " + KeyEvent.KEYCODE_MEDIA_PLAY, "up " + KeyEvent.KEYCODE_MEDIA_PLAY), sentKeys());

        // The player starts playing.
        audio.clearDispatchedMediaKeyEvents();
        // Music turning active must switch the icon to pause; the change is picked up later, so
        // the test waits for it.
        audio.setIsMusicActive(true);
        Host.waitFor(() -> icon(playPause) == R.mipmap.media_pause);

        // With music active, the same button now sends PAUSE instead of PLAY.
        playPause.performClick();
        activity.findViewById(R.id.mediaButtonNext).performClick();
        assertEquals(Arrays.asList(
                "down " + KeyEvent.KEYCODE_MEDIA_PAUSE, "up " + KeyEvent.KEYCODE_MEDIA_PAUSE,
                "down " + KeyEvent.KEYCODE_MEDIA_NEXT, "up " + KeyEvent.KEYCODE_MEDIA_NEXT), sentKeys());

        // The player pauses.
        audio.setIsMusicActive(false);
        Host.waitFor(() -> icon(playPause) == R.mipmap.media_play);
    }

    @Test
    public void thePlayPauseIconNoLongerFollowsThePlayerOnceTheScreenIsGone() {
        ShadowChoreographer.setPaused(true);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        ImageButton playPause = screen.get().findViewById(R.id.mediaButtonPlayPause);
        // The screen is taken through pause, stop and destroy before any music starts.
        screen.pause().stop().destroy();

        audio.setIsMusicActive(true);
        // Advancing the main looper's clock by one second runs anything posted for that span, yet
        // the icon must still show play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.mipmap.media_play, icon(playPause));
    }

    private List<String> sentKeys() {
        List<String> keys = new ArrayList<>();
        for (KeyEvent event : audio.getDispatchedMediaKeyEvents()) {
            // Each entry reads "down" or "up" followed by the key code, matching the expected
            // lists above.
            keys.add((event.getAction() == KeyEvent.ACTION_DOWN ? "down " : "up ") + event.getKeyCode());
        }
        return keys;
    }

    private static int icon(ImageButton button) {
        // The resource id the drawable was created from tells which icon the button shows.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }
}
