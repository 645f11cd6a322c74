// Stand-in for com.google.android.gms.maps.model.LatLng (Google Maps for Android; the served one
// needs AndroidX).
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
