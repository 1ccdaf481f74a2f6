/*
 * Shows the photo whose path arrives as the outputFile extra in a square crop frame and uploads
 * the chosen square. On save the cropped bitmap is compressed to JPEG, Base64 encoded and posted
 * with the user id to URL_SAVE_IMAGE. A successful upload finishes the account screen and
 * ChangeProfilePictureActivity through their static getActivity methods and opens a new account
 * screen, so both must have been created earlier in the same flow.
 */
package solvano.novinav.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.theartofdev.edmodo.cropper.CropImageView;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.File;

import solvano.novinav.R;
import solvano.novinav.helpers.url.URLConfig;

public class CropPhotoActivity extends Activity {

    /**
     * Same authority ChangeProfilePictureActivity uses, so both build content URIs for the photo
     * through one provider.
     */
    private static final String AUTHORITY = "solvano.novinav.provider";
    private CropImageView cropImageView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_photo);
        setButtons();
        setCropImageView();


    }

    private void setButtons() {
        setSaveButton();
        setCancelButton();

    }

    private void setSaveButton() {
        Button btnSave = (Button) findViewById(R.id.btnSavePicture);
        btnSave.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                savePicture();
            }
        });
    }

    private void setCancelButton() {
        Button btnCancelButton = (Button) findViewById(R.id.btnCancelSavePicture);
        btnCancelButton.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });
    }

    private void setCropImageView() {
        cropImageView = (CropImageView) findViewById(R.id.cropImageView);
        // A 1:1 ratio keeps the crop frame square whatever size the user drags it to.
        cropImageView.setAspectRatio(1, 1);
        String filePath = getIntent().getStringExtra("outputFile");

        File imageFile = new File(filePath);
        // When the file is missing the view stays empty and savePicture later reports that there
        // is no picture to save.
        if(imageFile.exists()) {
            //output file to URI
            Uri imageUri = FileProvider.getUriForFile(getApplicationContext(), AUTHORITY, imageFile);

            // Loading runs asynchronously, so the image may not be ready to crop straight after
            // onCreate.
            cropImageView.setImageUriAsync(imageUri);
        }


    }

    private void savePicture() {
        // Shown before the empty check so it appears at once; each path below takes it down again.
        final ProgressDialog progressDialog= new ProgressDialog(this);
        progressDialog.setMessage("Saving your picture");
        progressDialog.show();
        Bitmap croppedImage = cropImageView.getCroppedImage();
        // Null while the crop view holds no image (the camera wrote no file, or it is still
        // loading); the screen stays open.
        if (croppedImage == null) {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), "There is no picture to save", Toast.LENGTH_LONG).show();
            return;
        }

        //convert to base64 string to send
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 75 on a scale of 0 to 100 trades some detail for a smaller upload.
        croppedImage.compress(Bitmap.CompressFormat.JPEG, 75, out);

        // Base64.DEFAULT wraps the output into lines, so the server receives the image as
        // multi-line Base64 text in the image field.
        String imageString = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
        AsyncHttpClient httpClient = new AsyncHttpClient();
        RequestParams requestParams = new RequestParams();
        requestParams.put("user_unique_id", getIntent().getStringExtra("user_unique_id"));
        requestParams.put("image", imageString);
        httpClient.post(getApplicationContext(), URLConfig.URL_SAVE_IMAGE, requestParams,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        progressDialog.hide();
                        // Finishes the old account screen and the picture chooser before starting
                        // a fresh account screen, so the old screens do not remain behind the new
                        // one once this screen finishes too.
                        ViewMyAccountActivity.getActivity().finish();
                        ChangeProfilePictureActivity.getActivity().finish();
                        Intent intent = new Intent(getApplicationContext(), ViewMyAccountActivity.class);
                        startActivity(intent);
                        CropPhotoActivity.this.finish();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        progressDialog.hide();
                        // On failure the crop screen stays open, so Save can be pressed again with
                        // the same crop.
                        Toast.makeText(getApplicationContext(), "There was an error while uploading your new picture",
                                Toast.LENGTH_LONG).show();
                    }
                });
    }
}
