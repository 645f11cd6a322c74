// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps for Android; the served one
// needs AndroidX).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition mCameraPosition;

    CameraUpdate(CameraPosition cameraPosition) {
        mCameraPosition = cameraPosition;
    }
}
