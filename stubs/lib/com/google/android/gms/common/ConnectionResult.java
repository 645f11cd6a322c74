// Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services, whose app is
// not on the device).
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
