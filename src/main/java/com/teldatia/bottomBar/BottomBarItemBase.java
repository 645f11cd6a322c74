/*
 * Stores a bottom bar item's icon, title and color; each getter prefers a nonzero resource id over
 * the directly assigned Drawable or String.
 */
package com.teldatia.bottomBar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

@SuppressWarnings("unused")
class BottomBarItemBase {

    protected Drawable icon;
    protected int iconResource;
    protected String title;
    protected int titleResource;
    protected int color;

    /**
     * @param context Context to load the resource.
     */
    protected Drawable getIcon(Context context) {
        // Zero means no resource id, so the stored icon is returned instead, which may be null.
        return iconResource != 0 ? ContextCompat.getDrawable(context, iconResource) : icon;
    }

    protected String getTitle(Context context) {
        // Same rule as getIcon: a nonzero titleResource is resolved through the context, otherwise
        // title is returned as set.
        return titleResource != 0 ? context.getString(titleResource) : title;
    }
}
