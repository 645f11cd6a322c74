/*
 * Callback that receives a single integer height through onSizeReady.
 */
package com.teldatia.bottomBar;

public interface OnSizeDeterminedListener {
    void onSizeReady(int height);
}
