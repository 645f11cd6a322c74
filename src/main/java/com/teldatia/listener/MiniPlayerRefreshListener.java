/*
 * Callbacks for a mini player: a refresh that takes an Audio, plus three no-argument player-state
 * events.
 */
package com.teldatia.listener;

import com.teldatia.endpoint.objects.Audio;

public interface MiniPlayerRefreshListener {
    void onMiniPlayerRefresh(Audio audio);
    void onMediaPlayerIsReady();
    void onMediaPlayerPlay();
    void onMediaPlayerStop();
}
