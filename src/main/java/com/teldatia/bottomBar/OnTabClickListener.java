/*
 * Callback pair that receives a tab position when a tab is selected or reselected.
 */
package com.teldatia.bottomBar;

public interface OnTabClickListener {
    void onTabSelected(int position);

    void onTabReSelected(int position);
}
