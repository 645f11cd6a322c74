// Stand-in for com.google.android.gms.maps.model.MarkerOptions (Google Maps for Android; the
// served one needs AndroidX).
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng mPosition;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }
}
