// Stand-in for the Google Maps Android API (needs Google Play services, not available here): a
// marker on the in-memory map, fixed from the options it was added with.
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng position;
	private final String title;
	private final BitmapDescriptor icon;

	/**
	 * Made by GoogleMap.addMarker, which lives in another package.
	 */
	public Marker(MarkerOptions options) {
		position = options.getPosition();
		title = options.getTitle();
		icon = options.getIcon();
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}
}
