/*
 * Lets the user pick a profile picture, rotate it in 90-degree steps and upload it. onCreate
 * requests storage permission and then camera permission in turn. Once both are held, either there
 * or in onRequestPermissionsResult, a PictureHandler is created and selection starts, and
 * onActivityResult stores the chosen file in mSelectedImageFile. Meanwhile GetUploadURLTask
 * fetches an upload URL into mUploadURL, and the upload menu item runs UploadPictureTask only when
 * both a file and a URL are present. mSelectedImageFile is shared by the rotate and upload tasks,
 * so RotatePictureTask disables the upload item until its new file is written.
 */
package com.teldatia.profile;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.joooonho.SelectableRoundedImageView;
import com.teldatia.BaseActivity;
import com.teldatia.R;
import com.teldatia.dialog.ErrorDialog;
import com.teldatia.dialog.PictureUploadSuccessfullyDialog;
import com.teldatia.dialog.RegisterPictureUploadSuccessfullyDialog;
import com.teldatia.endpoint.EndpointConnector;
import com.teldatia.endpoint.objects.UploadUrl;
import com.teldatia.utils.appengineuploader.AppEngineFileUploader;
import com.teldatia.utils.photopicker.PictureHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChangeProfilePictureActivity extends BaseActivity
{

    /**
     * Intent extra; when true, upload analytics are tagged as registration and success returns
     * RESULT_OK to the caller.
     */
    public static final String EXTRA_FROM_REGISTER = "fromRegister";
    /**
     * Request codes matched in onRequestPermissionsResult to tell which permission the user
     * answered.
     */
    private final static int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_CODE = 123;
    private static final int MY_PERMISSIONS_REQUEST_CAMERAE = 13;
    SelectableRoundedImageView mUserPictureImageView;

    /**
     * Stays null until both permissions are granted; startChoosePicture and onActivityResult do
     * nothing while it is null.
     */
    PictureHandler mPictureHandler;
    /**
     * Progress dialog of the current upload, created anew in each UploadPictureTask.onPreExecute.
     */
    ProgressDialog mDialog;
    /**
     * Captured in onPrepareOptionsMenu and toggled directly by both the upload and rotate tasks.
     */
    MenuItem mUploadMenuItem;
    ImageView mRight;

    /**
     * The file that will be uploaded. It is replaced by the picture handler on each activity
     * result and by each successful rotation, and while it is null the upload item stays disabled.
     */
    File mSelectedImageFile;
    boolean mFromRegister;
    /**
     * Empty until GetUploadURLTask succeeds; an empty value blocks uploads in
     * onOptionsItemSelected.
     */
    String mUploadURL = "";

    /**
     * Total degrees the view has turned. It only grows by 90 and is used as each animation's start
     * angle, so every turn continues from the last: 0 to 90, then 90 to 180.
     */
    float mCurrentRotation = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_profile_picture);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.activity_change_profile_picture_title));

        mFromRegister = getIntent().getBooleanExtra(EXTRA_FROM_REGISTER, false);

        // Permissions are asked one at a time: storage first, and camera here only if storage is
        // already held; otherwise the camera request is made from onRequestPermissionsResult once
        // storage is granted.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions((Activity) getContext(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_CODE);
        } else {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions((Activity) getContext(),
                        new String[]{Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_CAMERAE);
            }
        }

        // Checked again because the requests above are answered asynchronously; when either is
        // still missing, the handler is created in onRequestPermissionsResult instead.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            mPictureHandler = new PictureHandler(getContext())
            {
                @Override
                public void removePicture()
                {

                }
            };

            startChoosePicture();
        }

        mUserPictureImageView = (SelectableRoundedImageView) findViewById(R.id.user_picture);
        mRight = (ImageView) findViewById(R.id.right);
        // The URL fetch starts regardless of permission state, alongside the picture selection.
        new GetUploadURLTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        mRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a new task, but the task disables mRight in onPreExecute, so
                // further taps are refused until the file is written.
                new RotatePictureTask(mUserPictureImageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_change_profile_picture, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        if (item.getItemId() == R.id.action_upload_picture)
        {
            // Taps are ignored without feedback while no file is chosen or the URL has not
            // arrived.
            if (mSelectedImageFile != null && !mUploadURL.isEmpty()){
                new UploadPictureTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        else
        {
            // Any other item goes to the base class.
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs after each invalidateOptionsMenu, so the item's enabled state follows
        // mSelectedImageFile; this is also how upload is re-enabled after a rotation.
        mUploadMenuItem = menu.findItem(R.id.action_upload_picture);
        if (mSelectedImageFile != null){
            mUploadMenuItem.setEnabled(true);
        } else {
            mUploadMenuItem.setEnabled(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    public void startChoosePicture()
    {
        if (mPictureHandler != null)
        {
            mPictureHandler.startChoosePicture();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (mPictureHandler != null)
        {
            // Whatever the handler returns replaces the current file; if it returns null, the
            // selection is cleared and upload is disabled again.
            mSelectedImageFile = mPictureHandler.handleActivityResult(requestCode, resultCode, data, mUserPictureImageView);
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Storage granted: ask for camera next, or start picking at once if camera is already
            // held.
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {

                        ActivityCompat.requestPermissions((Activity) getContext(),
                                new String[]{Manifest.permission.CAMERA},
                                MY_PERMISSIONS_REQUEST_CAMERAE);
                    } else {
                        mPictureHandler = new PictureHandler(getContext())
                        {
                            @Override
                            public void removePicture()
                            {

                            }
                        };

                        startChoosePicture();
                    }
                }
                // Returning here keeps this case from falling into the camera case below.
                return;
            }
            // Camera is only ever requested after storage is held, so a grant here means both are
            // available and picking can start.
            case MY_PERMISSIONS_REQUEST_CAMERAE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    mPictureHandler = new PictureHandler(getContext())
                    {
                        @Override
                        public void removePicture()
                        {

                        }
                    };

                    startChoosePicture();
                }
            }

            // other 'case' lines to check for other
            // permissions this app might request.
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        sendGoogleAnalyticsScreenView("User Picture Upload");
    }

    /**
     * Decodes the file twice: the first pass, with inJustDecodeBounds, fills only the dimensions
     * into mBitmapOptions, and the second loads the pixels. The bitmap is rotated about its centre
     * by a Matrix and written to a new cache file through convertBitmapToFile.
     */
    public File rotateBitMap(File file, int rotation) {
        File rotatedFile = null;
        try {
            BitmapFactory.Options mBitmapOptions = new BitmapFactory.Options();
            mBitmapOptions.inJustDecodeBounds= true;
            BitmapFactory.decodeFile(file.getPath(),mBitmapOptions);
            BitmapFactory.Options opts = new BitmapFactory.Options();

            Bitmap bm = BitmapFactory.decodeFile(file.getPath(), opts);

            Matrix matrix = new Matrix();
            matrix.setRotate(rotation, ((float) bm.getWidth() / 2), ((float) bm.getHeight() / 2));
            Bitmap rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, mBitmapOptions.outWidth, mBitmapOptions.outHeight, matrix, true);

            rotatedFile = convertBitmapToFile(rotatedBitmap);

        } catch (Exception e) {

        }
        // Any failure yields null, and the caller then keeps the unrotated file.
        return rotatedFile;
    }

    public File convertBitmapToFile(Bitmap finalBitmap) {
        // Each call writes a new file in the app cache directory, named with a timestamp to the
        // second.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        File myDir = new File(getContext().getCacheDir(), "sonik_upload_" + timeStamp);

        try {
            // A failure here is only logged; the FileOutputStream below either creates the file or
            // fails and returns null.
            myDir.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 0 is ignored and repeated rotations do not degrade
        // the image.
        finalBitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
        byte[] bitmapdata = bos.toByteArray();

        // try-with-resources closes the stream even when the write fails.
        try (FileOutputStream fos = new FileOutputStream(myDir)) {
            fos.write(bitmapdata);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return myDir;
    }

    public void rotateImageView(float oldDegree, float newDegree, ImageView imageView) {

        // The pivot is at half the view's width and height, so the image turns about its centre.
        RotateAnimation rotateAnim = new RotateAnimation(oldDegree, newDegree, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);

        rotateAnim.setDuration(700);
        // setFillAfter keeps the view at the end angle; without it the image would snap back after
        // 700 ms, because the animation does not change the view's own rotation.
        rotateAnim.setFillAfter(true);
        imageView.startAnimation(rotateAnim);
    }

    private class GetUploadURLTask extends AsyncTask<Void, Void, Object> {

        protected void onPreExecute() {

        }

        protected Object doInBackground(Void... value) {

            Object result = null;
            try {
                EndpointConnector endpointConnector = new EndpointConnector();
                // Uses the stored session key of the current context.
                result = endpointConnector.getUploadurlPicture(getSessionKey(getContext()));
            } catch (Exception e) {
                Log.d("BaseActivity", "GetUploadURLTask error: " + e.getMessage());
            }

            return result;
        }

        protected void onPostExecute(Object result) {
            if (result != null) {
                // A result of any other type leaves mUploadURL empty, so uploads stay blocked.
                if (result instanceof UploadUrl) {
                    UploadUrl uploadUrl = (UploadUrl) result;
                    mUploadURL = uploadUrl.getUploadUrl();
                }
            } else {
                Log.d("BaseActivity", "GetUploadURLTask error: result is null");
            }
        }
    }

    private class UploadPictureTask extends AsyncTask<Void, Integer, Object>
    {
        protected void onPreExecute()
        {
            // Disabled so a second upload cannot start while this one runs; onCancelled or
            // onPostExecute enable it again.
            mUploadMenuItem.setEnabled(false);
            mDialog = new ProgressDialog(getContext());
            // Back and outside taps don't close the dialog, so the button is the way to stop.
            // cancel(true) interrupts the upload; onCancelled then runs instead of onPostExecute.
            mDialog.setCancelable(false);
            mDialog.setMessage(getResources().getString(R.string.progress_dialog_upload_picture_message));
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    cancel(true);
                }
            });
            mDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.progress_dialog_upload_picture_positiv_button), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    cancel(true);
                }
            });
            mDialog.show();
        }

        protected Object doInBackground(Void... arg)
        {
            Object result = null;
            try
            {
                // The uploader reads mSelectedImageFile and mUploadURL when the task runs, so the
                // file from the latest finished rotation is the one sent.
                AppEngineFileUploader uploader = new AppEngineFileUploader();
                uploader.setContext(getContext());
                uploader.setFile(mSelectedImageFile);
                uploader.setUploadUrl(mUploadURL);
                // A null return and an exception both reach onPostExecute as null, which shows
                // ErrorDialog.
                result = uploader.upload();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                mDialog.dismiss();
            }
            return result;
        }

        /**
         * Only the menu item needs restoring, since pressing a dialog button also dismisses the
         * progress dialog.
         */
        protected void onCancelled()
        {
            mUploadMenuItem.setEnabled(true);
        }

        protected void onPostExecute(Object result)
        {
            mDialog.dismiss();
            mUploadMenuItem.setEnabled(true);

            if (result != null)
            {
                // The analytics category depends on origin: Register when opened from
                // registration, User otherwise.
                if (mFromRegister){
                    sendGoogleAnalyticsEvents("Register", "upload", "Picture");
                } else {
                    sendGoogleAnalyticsEvents("User", "upload", "Picture");
                }

                if (mFromRegister){
                    new RegisterPictureUploadSuccessfullyDialog(getContext(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent resultIntent = new Intent();
                            // RESULT_OK tells the registration caller that the picture was
                            // uploaded.
                            setResult(Activity.RESULT_OK, resultIntent);
                            finish();
                        }
                    }).create().show();
                } else {
                    new PictureUploadSuccessfullyDialog(getContext(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).create().show();
                }
            }
            else
            {
                new ErrorDialog(getContext()).create().show();
            }
        }
    }

    /**
     * The view is animated at once on the UI thread while the file is rotated in the background.
     * The button and the upload item stay disabled until the file is written, so rotations never
     * overlap on one file and the upload never sends the file before its rotation.
     */
    private class RotatePictureTask  extends AsyncTask<Void, Void, Void>
    {
        ImageView mImageView;

        RotatePictureTask(ImageView mImageView){
            this.mImageView = mImageView;
        }

        protected void onPreExecute()
        {
            mRight.setEnabled(false);
            mUploadMenuItem.setEnabled(false);
            if (mImageView != null) {
                // The view turns at once on the UI thread, and mCurrentRotation advances only when
                // a view is present, while the file is rotated in every case.
                rotateImageView(mCurrentRotation, mCurrentRotation + 90, mImageView);
                mCurrentRotation += 90;
            }
        }

        protected Void doInBackground(Void... arg)
        {
            try {
                // Always 90 degrees, matching the per-tap step of the animation.
                File rotatedFile = rotateBitMap(mSelectedImageFile, 90);
                if (rotatedFile != null) mSelectedImageFile = rotatedFile;
            } catch (Exception e) {
                Log.d("BaseActivity", "RotatePictureTask error: " + e.getMessage());
            }

            return null;
        }

        protected void onPostExecute(Void result)
        {
            mRight.setEnabled(true);
            // Rebuilding the menu re-enables the upload item through onPrepareOptionsMenu when a
            // file is set.
            invalidateOptionsMenu();
        }
    }
}
