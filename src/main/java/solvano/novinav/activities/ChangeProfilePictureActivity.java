/*
 * Lets the user view their current picture or take a new one with the camera, then passes the
 * photo on for cropping. Tapping the take-new-picture button runs captureImage, which clears the
 * fixed file files/photos/tmpPicture.jpeg, grants each camera app access to it through a
 * FileProvider URI and starts the camera. onActivityResult then starts CropPhotoActivity with that
 * file's path and the user id from the launching intent. The static activity field keeps the last
 * created instance so CropPhotoActivity can close this screen after a successful upload.
 */
package solvano.novinav.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

import solvano.novinav.R;

public class ChangeProfilePictureActivity extends Activity {

    /**
     * Matched in onActivityResult to pick out the camera's result; results with any other request
     * code are ignored.
     */
    private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
    /**
     * Must equal the authority the FileProvider is registered under; CropPhotoActivity builds its
     * URI with the same string.
     */
    private static final String AUTHORITY = "solvano.novinav.provider";

    private String user_unique_id;
    private Uri imageUri;
    private File outputFile;
    /**
     * Set in onCreate and returned by getActivity, so it refers to the most recently created
     * instance, which CropPhotoActivity finishes after saving.
     */
    static Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_change_profile_picture);
        user_unique_id = getUserID();
        // One fixed path shared by the camera and the crop screen, so each capture replaces the
        // previous one.
        outputFile = new File(new File(getFilesDir(), "photos"), "tmpPicture.jpeg");
        setButtons();
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // if the result is capturing Image
        if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // successfully captured the image, open it for cropping
                Intent intent = new Intent(getApplicationContext(), CropPhotoActivity.class);
                // Read back by CropPhotoActivity: the user id goes into the upload request and the
                // path tells it which file to crop.
                intent.putExtra("user_unique_id", user_unique_id);
                intent.putExtra("outputFile", outputFile.getPath());
                Context context = getApplicationContext();
                // Made again from outputFile: a screen made anew while the camera was in front
                // has lost the URI that captureImage set.
                imageUri = FileProvider.getUriForFile(context, AUTHORITY, outputFile);

                //allow other apps to read this file
                List<ResolveInfo> resInfoList = context.getPackageManager()
                        .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                // Each activity that can handle the crop intent is given read and write access to
                // the photo's content URI.
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    context.grantUriPermission(packageName, imageUri,
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivity(intent);


            } else if (resultCode == RESULT_CANCELED) {
                // user cancelled Image capture
                Toast.makeText(getApplicationContext(),
                        "User cancelled image capture", Toast.LENGTH_SHORT)
                        .show();
            } else {
                // failed to capture image
                Toast.makeText(getApplicationContext(),
                        "Sorry! Failed to capture image", Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    private void setButtons(){
        setLayoutClick();
        setViewPictureButton();
        setTakeNewPictureButton();
    }


    private void setLayoutClick() {
        // Tapping the outer layout closes the screen without changing anything.
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.changeProfilePictureLinearLayout);
        layout.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setViewPictureButton() {
        Button btnViewPicture = (Button) findViewById(R.id.btnViewPicture);
        btnViewPicture.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Loads the URL passed as picture_url into the preview, then reveals the layout
                // holding it.
                ImageView imageView = (ImageView) findViewById(R.id.imagePreview);
                Glide.with(getApplicationContext())
                        .load(getPictureUrl())
                        .into(imageView);
                findViewById(R.id.pictureLayout).setVisibility(View.VISIBLE);

            }
        });
    }

    private void setTakeNewPictureButton() {
        Button btnTakeNewPicture = (Button) findViewById(R.id.btnTakeNewProfilePicture);
        btnTakeNewPicture.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                captureImage();
            }
        });
    }

    private void captureImage() {
        // Deleting the last capture first means that if the camera returns without writing,
        // CropPhotoActivity finds no file and shows nothing instead of an older photo.
        if(outputFile.exists()) {
            outputFile.delete();
        } else {
            // On first use the photos directory does not exist yet; mkdirs returns true only when
            // it had to create it, so the message is logged just then.
            if(outputFile.getParentFile().mkdirs()) {
                Log.d("ProfilePicture", "file created");
            }
        }

        imageUri = FileProvider.getUriForFile(getApplicationContext(), AUTHORITY, outputFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        Context context = getApplicationContext();

        //allow other apps to read this file
        List<ResolveInfo> resInfoList = context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // The camera app writes into this app's private file through the content URI, so every app
        // that can answer the capture intent is granted write as well as read access.
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, imageUri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // With EXTRA_OUTPUT the camera saves the full image to the URI, which is why
        // onActivityResult ignores the returned data and works from the file.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // start the image capture Intent
        startActivityForResult(intent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
    }

    private String getUserID() {
        // Null when the launching intent carried no user_unique_id; the value is passed on
        // unchanged to the crop screen.
        return getIntent().getStringExtra("user_unique_id");
    }

    private String getPictureUrl() { return getIntent().getStringExtra("picture_url");}

    public static Activity getActivity(){
        return activity;
    }
}
