/*
 * Offers a three-item chooser and turns the chosen picture into a file named picture_*.jpg in the
 * app's cache dir. startChoosePicture maps the tapped item to takePhoto, choosePicture or the
 * subclass's removePicture. The first two start an activity for a result through the context cast
 * to Activity. handleActivityResult then matches the request code, stores the returned thumbnail
 * or copies the picked content into a new temp file, decodes it to check it is a picture and shows
 * it. Each failed step deletes any temp file it made and returns null.
 */
package com.teldatia.utils.photopicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import com.teldatia.R;
import com.teldatia.dialog.CantOpenCameraDialog;
import com.teldatia.dialog.NoCameraDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;

/**
 * Lets the user take a photo, choose one from the gallery or remove the picture. The context must
 * be the Activity, which passes every activity result on to handleActivityResult.
 */
public abstract class PictureHandler {

    private static final String TAG = "PictureHandler";
    /**
     * These codes reach the host Activity's onActivityResult, so its own request codes must not
     * use 2001 or 2002.
     */
    public static final int REQUEST_TAKE_PHOTO = 2001;
    public static final int REQUEST_CHOOSE_PICTURE = 2002;

    Context mContext;

    public PictureHandler(Context context) {
        mContext = context;
    }

    public abstract void removePicture();

    public void startChoosePicture() {
        String[] items = new String[]{
                mContext.getResources().getString(R.string.picture_handler_take_photo),
                mContext.getResources().getString(R.string.picture_handler_choose_picture),
                mContext.getResources().getString(R.string.picture_handler_remove_picture)};

        new AlertDialog.Builder(mContext)
                .setTitle(mContext.getResources().getString(R.string.picture_handler_title))
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the item index: 0 takes a photo, 1 opens the gallery, and
                        // anything else, the third item, removes the picture.
                        if (which == 0) {
                            takePhoto();
                        } else if (which == 1) {
                            choosePicture();
                        } else {
                            removePicture();
                        }
                    }
                }).create().show();
    }

    void takePhoto() {
        // FEATURE_CAMERA_ANY counts either a front or a back camera.
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            new NoCameraDialog(mContext, null).create().show();
            return;
        }
        // Without EXTRA_OUTPUT the camera app returns a small Bitmap in the "data" extra.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            ((Activity) mContext).startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.d(TAG, "takePhoto error: " + e.getMessage());
            new CantOpenCameraDialog(mContext, null).create().show();
        }
    }

    void choosePicture() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        ((Activity) mContext).startActivityForResult(intent, REQUEST_CHOOSE_PICTURE);
    }

    /**
     * Returns the picture as a file in the cache dir and shows it in imageView, or null when the
     * result is not ours, was cancelled or holds no picture.
     */
    public File handleActivityResult(int requestCode, int resultCode, Intent data, ImageView imageView) {
        if (requestCode != REQUEST_TAKE_PHOTO && requestCode != REQUEST_CHOOSE_PICTURE) {
            return null;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }

        File file = null;
        try {
            if (requestCode == REQUEST_TAKE_PHOTO) {
                Bundle extras = data.getExtras();
                // Checked before any file is made, so this early return leaves nothing to delete.
                Object photo = extras != null ? extras.get("data") : null;
                if (!(photo instanceof Bitmap)) {
                    return null;
                }
                // createTempFile picks a new unique name each time, so earlier pictures are not
                // overwritten and stay in the cache until deleted.
                file = File.createTempFile("picture_", ".jpg", mContext.getCacheDir());
                OutputStream out = new FileOutputStream(file);
                // The finally block closes the stream even when compress throws; the JPEG quality
                // is 90 of 100.
                try {
                    ((Bitmap) photo).compress(Bitmap.CompressFormat.JPEG, 90, out);
                } finally {
                    out.close();
                }
            } else {
                Uri uri = data.getData();
                if (uri == null) {
                    return null;
                }
                file = File.createTempFile("picture_", ".jpg", mContext.getCacheDir());
                // A gallery file keeps its own format under the .jpg name. A stream that cannot be
                // opened throws an IOException, which is handled below.
                FileUtils.copyInputStreamToFile(mContext.getContentResolver().openInputStream(uri), file);
            }
        } catch (IOException | SecurityException e) {
            Log.d(TAG, "handleActivityResult error: " + e.getMessage());
            // file is still null when createTempFile itself failed.
            if (file != null) {
                file.delete();
            }
            return null;
        }

        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) {
            // Not a picture.
            file.delete();
            return null;
        }
        // imageView may be null; the file is still returned.
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
        return file;
    }
}
