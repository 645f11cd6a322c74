/*
 * Uploads one file as a multipart POST and maps the JSON reply to a caller-chosen class. Callers
 * chain the setters on a new instance; they can then call compressAndResizeImageFile, which caches
 * re-encoded JPEG bytes, and finally call upload. setFile clears those cached bytes, so
 * compression must come after setFile. upload returns null when no file or URL is set, and also on
 * any failure.
 */
package com.teldatia.utils.appengineuploader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class AppEngineFileUploader {

    private static final String TAG = "AppEngineFileUploader";
    /**
     * Default target width in pixels, used when compressAndResizeImageFile receives zero.
     */
    public static final int UPLOAD_IMAGE_SIZE = 640;
    /**
     * Default JPEG quality on Bitmap.compress's 0–100 scale.
     */
    public static final int UPLOAD_IMAGE_QUALITY = 75;

    Context mContext;
    String mUploadUrl;
    Class<?> mResultClass;
    /**
     * Bytes that upload will send; while this is null, upload reads them from mFile.
     */
    byte[] mFileAsByteArray;
    File mFile;

    public static AppEngineFileUploader newInstance(){
        return new AppEngineFileUploader();
    }

    public AppEngineFileUploader setUploadUrl(String url){
        mUploadUrl = url;
        return this;
    }

    public AppEngineFileUploader setContext(Context context){
        mContext = context;
        return this;
    }

    public <T> AppEngineFileUploader setResultClass(Class<T> type){
        mResultClass = type;
        return this;
    }

    public AppEngineFileUploader setFile(File file){
        mFile = file;
        // Drops bytes prepared from an earlier file so that they are never sent under this file's
        // name.
        mFileAsByteArray = null;
        return this;
    }

    /**
     * Zero for either argument selects the defaults (width 640, quality 75). Scaling happens only
     * when the source is wider than newWidth, but the result is always re-encoded as JPEG. A file
     * that does not decode as an image is left as it is.
     */
    public AppEngineFileUploader compressAndResizeImageFile(int newWidth, int quality){

        if(quality == 0) quality = UPLOAD_IMAGE_QUALITY;
        if(newWidth == 0) newWidth = UPLOAD_IMAGE_SIZE;

        if(mFile != null) {

            Bitmap bm = BitmapFactory.decodeFile(mFile.getAbsolutePath());
            if(bm == null) return this;
            if (bm.getWidth() > newWidth) {

                final float ratio = (float) bm.getHeight() / (float) bm.getWidth();

                Log.d(TAG, "bm.getWidth(): " + bm.getWidth());
                Log.d(TAG, "bm.getHeight(): " + bm.getHeight());

                // The height keeps the aspect ratio and is truncated: a 1280x960 photo gives a
                // ratio of 0.75, which scales it to 640x480.
                final int newHeight = (int) ((float) newWidth * ratio);

                bm = Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);

                Log.d(TAG, "bm.getWidth(): " + bm.getWidth());
                Log.d(TAG, "bm.getHeight(): " + bm.getHeight());
                Log.d(TAG, "ratio: " + ratio);
                Log.d(TAG, "newHeight: " + newHeight);
                Log.d(TAG, "newWidth: " + newWidth);
            }

            ByteArrayOutputStream outCompressed = new ByteArrayOutputStream();
            // Re-encoding happens even when no scaling was done, so a PNG input is uploaded as
            // JPEG bytes under the file's original name.
            bm.compress(Bitmap.CompressFormat.JPEG, quality, outCompressed);

            mFileAsByteArray = outCompressed.toByteArray();
        }

        return this;
    }

    public Object upload(){
        Object result = null;
        if(mFile != null && mUploadUrl != null){

            // With no result class set, Gson parses the reply into its generic map, list and
            // primitive types.
            if(mResultClass == null){
                mResultClass = Object.class;
            }

            try {
                HttpClient httpClient = new DefaultHttpClient();

                HttpPost postRequest = new HttpPost(mUploadUrl);

                MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

                // Falls back to the raw file bytes when no compression ran; the bytes stay cached,
                // so a later upload with no new setFile sends the same data.
                if (mFileAsByteArray == null) {
                    mFileAsByteArray = FileUtils.readFileToByteArray(mFile);
                }

                ByteArrayBody bab = new ByteArrayBody(mFileAsByteArray, mFile.getName());


                reqEntity.addPart("file", bab);

                postRequest.setEntity(reqEntity);

                HttpResponse response = httpClient.execute(postRequest);

                // The whole body is read before the connection manager is shut down, because the
                // entity cannot be read after that.
                String res = EntityUtils.toString(response.getEntity(), "UTF-8");

                httpClient.getConnectionManager().shutdown();

                Gson gson = new Gson();

                // A reply that is not valid JSON for mResultClass throws here, and the catch turns
                // that into a null result.
                result = gson.fromJson(res, mResultClass);

            } catch (Exception e) {
                // Network, file and parse failures all leave result null, the same value returned
                // for a missing file or URL.
                e.printStackTrace();
            }
        }
        return result;
    }
}
