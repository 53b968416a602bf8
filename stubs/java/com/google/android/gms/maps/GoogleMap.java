// Stand-in for the Google Maps Android API (needs Google Play services, not available here): an
// in-memory map that keeps its camera, markers and listeners and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

	public interface OnCameraIdleListener {
		void onCameraIdle();
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2f);
	private final List<Marker> markers = new ArrayList<>();
	private OnCameraIdleListener cameraIdleListener;
	private OnMarkerClickListener markerClickListener;
	private boolean myLocationEnabled;

	GoogleMap() {
	}

	/**
	 * Applies the update's target and/or zoom at once, then reports the camera idle.
	 */
	public void moveCamera(CameraUpdate update) {
		LatLng target = update.target != null ? update.target : cameraPosition.target;
		float zoom = update.zoom != null ? update.zoom : cameraPosition.zoom;
		cameraPosition = new CameraPosition(target, zoom);
		if (cameraIdleListener != null) {
			cameraIdleListener.onCameraIdle();
		}
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void setOnCameraIdleListener(OnCameraIdleListener listener) {
		cameraIdleListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	/**
	 * Test-facing: the markers added so far, in order.
	 */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<>(markers));
	}

	/**
	 * Test-facing: a tap on the marker, handed to the marker-click listener; false when there is
	 * none.
	 */
	public boolean clickMarker(Marker marker) {
		return markerClickListener != null && markerClickListener.onMarkerClick(marker);
	}
}
