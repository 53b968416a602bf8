// Stand-in for the Google Maps Android API (needs Google Play services, not available here):
// told when a fragment's map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

	void onMapReady(GoogleMap map);
}
