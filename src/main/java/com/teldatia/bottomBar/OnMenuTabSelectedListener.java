/*
 * Deprecated callback that receives the menu item id of a selected tab.
 */
package com.teldatia.bottomBar;

import android.support.annotation.IdRes;

@Deprecated
public interface OnMenuTabSelectedListener {

    void onMenuItemSelected(@IdRes int menuItemId);
}
