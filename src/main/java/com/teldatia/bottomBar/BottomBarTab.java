package com.teldatia.bottomBar;

import android.view.MenuItem;

/**
 * One tab of the BottomBar, made from a menu item.
 */
class BottomBarTab extends BottomBarItemBase {

    final int mItemId;

    BottomBarTab(MenuItem item) {
        mItemId = item.getItemId();
        icon = item.getIcon();
        title = String.valueOf(item.getTitle());
    }
}
