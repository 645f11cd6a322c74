// Stand-in for com.google.android.gms.common.api.Api (Google Play services, whose app is not on
// the device): only the type of LocationServices.API.
package com.google.android.gms.common.api;

public final class Api {
}
