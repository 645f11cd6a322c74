/*
 * Deprecated callback that receives the position of a selected tab.
 */
package com.teldatia.bottomBar;

@Deprecated
public interface OnTabSelectedListener {

    void onItemSelected(int position);
}
