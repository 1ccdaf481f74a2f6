// Stand-in for the image cropper library's CropImageView: that library is not served by any registry.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows an image and crops the largest centred part of it that has the set aspect ratio.
 */
public class CropImageView extends ImageView {
    private static final String TAG = "CropImageView";

    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private Bitmap bitmap;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The width to height ratio of the crop, e.g. (1, 1) for a square.
     */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
    }

    /**
     * Loads the image through the ContentResolver off the main thread and shows it once loaded.
     * An image that cannot be read leaves the view as it was.
     */
    public void setImageUriAsync(final Uri uri) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap loaded;
                try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                    loaded = BitmapFactory.decodeStream(in);
                } catch (IOException | SecurityException e) {
                    Log.e(TAG, "Cannot load " + uri, e);
                    return;
                }
                if (loaded == null) {
                    Log.e(TAG, "Not an image: " + uri);
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        bitmap = loaded;
                        setImageBitmap(loaded);
                    }
                });
            }
        }).start();
    }

    /**
     * The largest centred part of the loaded image with the aspect ratio, or null when no image
     * is loaded. For example, a 400x300 image with ratio 1:1 gives its middle 300x300.
     */
    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int cropWidth = width;
        int cropHeight = (int) ((long) width * aspectRatioY / aspectRatioX);
        if (cropHeight > height) {
            cropHeight = height;
            cropWidth = (int) ((long) height * aspectRatioX / aspectRatioY);
        }
        return Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
    }
}
