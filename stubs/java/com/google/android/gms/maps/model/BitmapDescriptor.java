// Stand-in for the Google Maps Android API (needs Google Play services, not available here): a
// marker image, kept as the drawable resource id it names.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	public int getResourceId() {
		return resourceId;
	}
}
