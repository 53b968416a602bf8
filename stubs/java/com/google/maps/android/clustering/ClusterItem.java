// Stand-in for the Google Maps Android utility library's clustering (its maps need Google Play
// services, not available here): something that can stand on the map as a marker.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {

	LatLng getPosition();
}
