/*
 * Abstract hooks for a loaded image: one returns a processed Bitmap, one an ImageView.
 */
package com.teldatia.imageloader;

import android.graphics.Bitmap;
import android.widget.ImageView;

public abstract class ImageLoaderListener {

    public abstract Bitmap onImageProcessing(ImageView imageView, Bitmap bitmap);

    public abstract ImageView onImageLoaded(ImageView imageView, Bitmap bitmap);
}
