/*
 * Runs the profile-picture flow from the account screen: take a photo, crop it, upload it to the
 * stub server and show it again. Each screen is built by Robolectric from the intent the previous
 * screen started, and the camera result is fed back with receiveResult. Native graphics mode makes
 * bitmap drawing, JPEG coding and pixel reads real, so colours can be checked. Before each test,
 * setUp clears FileProvider's static root cache and logs a user in.
 */
package solvano.novinav.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;

import com.theartofdev.edmodo.cropper.CropImageView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Map;

import solvano.novinav.Host;
import solvano.novinav.R;
import solvano.novinav.helpers.database.SQLDatabaseHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfilePictureTest {

    @Rule
    public final Host.Server server = new Host.Server();

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the folders of the first files dir it saw; each test has its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The cache field is private and static, so it is made accessible and then read with a
        // null instance.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The account screen and the upload both need a logged-in user.
        Host.logIn("Anna Rider", "anna@example.com", "59f1a2b3c4d5e", "1");
    }

    @Test
    public void takesCropsAndUploadsANewPictureThatTheAccountThenShows() throws Exception {
        ViewMyAccountActivity account = Robolectric.setupActivity(ViewMyAccountActivity.class);
        ChangeProfilePictureActivity change = openPictureScreen(account);

        change.findViewById(R.id.btnTakeNewProfilePicture).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(change).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is told to write to a content URI from the app's file provider, and the crop
        // screen reads the photo from there.
        assertEquals("content://solvano.novinav.provider/photos/tmpPicture.jpeg", output.toString());

        // The camera writes a 400x300 photo, blue at the sides and red in the middle square, to the URI
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        Canvas middle = new Canvas(photo);
        // Clipping to x 50..350 paints a 300x300 red square in the middle and leaves 50-pixel blue
        // strips on each side.
        middle.clipRect(50, 0, 350, 300);
        middle.drawColor(Color.RED);
        try (OutputStream out = change.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The camera result carries only the success code; the photo itself is the file already
        // written to the URI.
        shadowOf(change).receiveResult(camera.intent, Activity.RESULT_OK, null);

        Intent cropIntent = shadowOf(change).getNextStartedActivity();
        CropPhotoActivity crop = Robolectric.buildActivity(CropPhotoActivity.class, cropIntent).setup().get();
        CropImageView cropImageView = crop.findViewById(R.id.cropImageView);
        // The crop view loads the photo in the background, so saving must wait until the view has
        // a drawable.
        Host.waitFor(() -> cropImageView.getDrawable() != null);
        crop.findViewById(R.id.btnSavePicture).performClick();
        Host.waitFor(crop::isFinishing);
        // Saving closes the crop, picture and old account screens and starts a new account screen.
        assertTrue(account.isFinishing());
        assertTrue(change.isFinishing());

        // The server holds the middle square
        SQLDatabaseHandler db = new SQLDatabaseHandler(RuntimeEnvironment.getApplication());
        ViewMyAccountActivity newAccount = Robolectric.buildActivity(ViewMyAccountActivity.class,
                shadowOf(crop).getNextStartedActivity()).setup().get();
        // The upload is done once the stored address points into the stub server's images folder.
        Host.waitFor(() -> db.getUserDetails().get("picture_url").startsWith(server.url() + "/images/"));
        Bitmap uploaded;
        try (InputStream in = new URL(db.getUserDetails().get("picture_url")).openStream()) {
            uploaded = BitmapFactory.decodeStream(in);
        }
        // A 300x300 result with red at x 5 and x 295 shows that the crop kept the middle square;
        // an offset of more than a few pixels would put blue at one edge.
        assertEquals(300, uploaded.getWidth());
        assertEquals(300, uploaded.getHeight());
        assertRed(uploaded.getPixel(5, 150));
        assertRed(uploaded.getPixel(295, 150));

        // The account shows it, and the picture screen's View shows the stored one
        ImageView button = newAccount.findViewById(R.id.profilePictureButton);
        Host.waitFor(() -> Host.showsRed(button));
        ChangeProfilePictureActivity changeAgain = openPictureScreen(newAccount);
        changeAgain.findViewById(R.id.btnViewPicture).performClick();
        assertEquals(View.VISIBLE, changeAgain.findViewById(R.id.pictureLayout).getVisibility());
        // The preview loads the stored picture in the background, so the test waits for red.
        Host.waitFor(() -> Host.showsRed(changeAgain.findViewById(R.id.imagePreview)));
    }

    @Test
    public void savingWhenTheCameraWroteNoPhotoSaysSoAndKeepsTheCropScreen() {
        ChangeProfilePictureActivity change = openPictureScreen(Robolectric.setupActivity(ViewMyAccountActivity.class));
        change.findViewById(R.id.btnTakeNewProfilePicture).performClick();
        // This time nothing is written to the output URI, so the crop screen gets no photo.
        shadowOf(change).receiveResult(shadowOf(change).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        CropPhotoActivity crop = Robolectric.buildActivity(CropPhotoActivity.class,
                shadowOf(change).getNextStartedActivity()).setup().get();

        crop.findViewById(R.id.btnSavePicture).performClick();
        // Saving without a photo shows a toast and leaves the crop screen open.
        assertEquals("There is no picture to save", ShadowToast.getTextOfLatestToast());
        assertFalse(crop.isFinishing());
    }

    /** Clicks the account's picture and opens the screen that starts. */
    private static ChangeProfilePictureActivity openPictureScreen(ViewMyAccountActivity account) {
        account.findViewById(R.id.profilePictureButton).performClick();
        // The click only records the started intent; building the activity from that intent runs
        // the new screen's own setup.
        Intent started = shadowOf(account).getNextStartedActivity();
        return Robolectric.buildActivity(ChangeProfilePictureActivity.class, started).setup().get();
    }

    private static void assertRed(int pixel) {
        // JPEG shifts colours slightly, so a pixel counts as red when its red channel is over 200
        // and its blue channel under 60.
        assertTrue("not red: " + Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.blue(pixel) < 60);
    }
}
