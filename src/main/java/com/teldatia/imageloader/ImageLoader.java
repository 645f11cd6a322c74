package com.teldatia.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.commons.io.IOUtils;

/**
 * Loads pictures from URLs into ImageViews in the background, decoded down to about the asked
 * size, and keeps them in a memory cache shared by all loaders. Must be called on the UI thread.
 */
public class ImageLoader {

    private static final String TAG = "ImageLoader";

    // Sized in kilobytes: an eighth of the memory the app may use.
    private static final LruCache<String, Bitmap> sMemoryCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return Math.max(1, bitmap.getByteCount() / 1024);
                }
            };

    Context mContext;
    // The url each view should show now. A list may recycle a view for another url while an older
    // load is still running; that load's picture is then dropped.
    Map<ImageView, String> mImageViews = new WeakHashMap<ImageView, String>();

    public ImageLoader(Context context) {
        mContext = context;
    }

    public void DisplayImage(String url, ImageView imageView, ImageLoaderListener listener, int size) {
        if (url == null || url.isEmpty() || imageView == null) {
            return;
        }
        mImageViews.put(imageView, url);

        Bitmap bitmap = sMemoryCache.get(cacheKey(url, size));
        if (bitmap != null) {
            showImage(imageView, bitmap, listener);
        } else {
            new LoadImageTask(url, imageView, listener, size).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void showImage(ImageView imageView, Bitmap bitmap, ImageLoaderListener listener) {
        Bitmap processed = listener.onImageProcessing(imageView, bitmap);
        imageView.setImageBitmap(processed);
        listener.onImageLoaded(imageView, processed);
    }

    private static String cacheKey(String url, int size) {
        return size + "|" + url;
    }

    /**
     * Halves the picture while both sides stay at least size pixels.
     */
    private static Bitmap decode(byte[] data, int size) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);

        int sampleSize = 1;
        if (size > 0) {
            while (bounds.outWidth / (sampleSize * 2) >= size && bounds.outHeight / (sampleSize * 2) >= size) {
                sampleSize *= 2;
            }
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    }

    private class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {

        String mUrl;
        ImageView mImageView;
        ImageLoaderListener mListener;
        int mSize;

        LoadImageTask(String url, ImageView imageView, ImageLoaderListener listener, int size) {
            mUrl = url;
            mImageView = imageView;
            mListener = listener;
            mSize = size;
        }

        protected Bitmap doInBackground(Void... value) {
            Bitmap bitmap = null;
            try {
                bitmap = decode(IOUtils.toByteArray(new URL(mUrl)), mSize);
                if (bitmap != null) {
                    sMemoryCache.put(cacheKey(mUrl, mSize), bitmap);
                }
            } catch (Exception e) {
                Log.d(TAG, "LoadImageTask error: " + e.getMessage());
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap bitmap) {
            // Shown only if the view still wants this url.
            if (bitmap != null && mUrl.equals(mImageViews.get(mImageView))) {
                showImage(mImageView, bitmap, mListener);
            }
        }
    }
}
