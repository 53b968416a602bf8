// Stand-in for the Google Maps Android API (needs Google Play services, not available here): a
// camera move, a new target and/or a new zoom; what is left null keeps the current value.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	final LatLng target;
	final Float zoom;

	CameraUpdate(LatLng target, Float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
