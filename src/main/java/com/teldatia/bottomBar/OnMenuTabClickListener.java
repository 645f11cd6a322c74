/*
 * Callback pair that receives a menu item id when a tab is selected or reselected.
 */
package com.teldatia.bottomBar;

import android.support.annotation.IdRes;

public interface OnMenuTabClickListener {
    void onMenuTabSelected(@IdRes int menuItemId);

    void onMenuTabReSelected(@IdRes int menuItemId);
}
