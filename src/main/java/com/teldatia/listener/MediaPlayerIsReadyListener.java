/*
 * Declares a single no-argument callback for when the media player is ready.
 */
package com.teldatia.listener;

public interface MediaPlayerIsReadyListener {
    void onMediaPlayerIsReady();
}
