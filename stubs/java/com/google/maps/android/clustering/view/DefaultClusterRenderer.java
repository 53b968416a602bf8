// Stand-in for the Google Maps Android utility library's clustering (its maps need Google Play
// services, not available here): lets a subclass style each item's marker before it is added.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

public class DefaultClusterRenderer<T extends ClusterItem> {

	public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
	}

	/**
	 * Override to change an item's marker, e.g. its icon; by default it is left as it is.
	 */
	protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
	}

	/**
	 * Stand-in bridge: ClusterManager, in another package, cannot call the protected hook itself.
	 */
	public final void beforeClusterItemRendered(T item, MarkerOptions markerOptions) {
		onBeforeClusterItemRendered(item, markerOptions);
	}
}
