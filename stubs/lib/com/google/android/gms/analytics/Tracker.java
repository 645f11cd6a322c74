// Stand-in for com.google.android.gms.analytics.Tracker (Google Analytics for Android, not
// served): logs each hit with android.util.Log instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private static final String TAG = "Analytics";

    private String mScreenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.d(TAG, "hit screen=" + mScreenName + " " + hit);
    }

    public void enableExceptionReporting(boolean enable) {
        Log.d(TAG, "exception reporting " + enable);
    }
}
