package com.teldatia.MyApplication;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.teldatia.Player.PlayerController;
import com.teldatia.R;

/**
 * Holds what all screens share: the analytics tracker and the one player controller.
 */
public class MyApplication extends Application {

    Tracker mTracker;
    PlayerController mPlayerController;

    /**
     * Built once, on first use, from the global tracker config.
     */
    public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

    /**
     * The one controller every screen plays through. Callers are activities, so it is created on
     * the main thread, where its Handler belongs.
     */
    public PlayerController getPlayerController() {
        if (mPlayerController == null) {
            mPlayerController = new PlayerController(this);
        }
        return mPlayerController;
    }
}
