// Stand-in for the Google Maps Android API (needs Google Play services, not available here): where
// the camera looks and how far it is zoomed.
package com.google.android.gms.maps.model;

public final class CameraPosition {

	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
