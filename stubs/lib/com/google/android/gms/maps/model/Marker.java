// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps for Android; the served one
// needs AndroidX): a marker added to the stand-in GoogleMap.
package com.google.android.gms.maps.model;

public final class Marker {

    public final LatLng position;

    public Marker(LatLng position) {
        this.position = position;
    }
}
