// Stand-in for the Google Maps Android utility library's clustering (its maps need Google Play
// services, not available here): puts every item on the map as its own marker, styled by the
// renderer, and turns marker taps into item clicks. It never groups items into clusters.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

public class ClusterManager<T extends ClusterItem>
		implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {

	public interface OnClusterItemClickListener<T extends ClusterItem> {
		boolean onClusterItemClick(T item);
	}

	private final GoogleMap map;
	private final Map<Marker, T> itemsByMarker = new IdentityHashMap<>();
	private DefaultClusterRenderer<T> renderer;
	private OnClusterItemClickListener<T> itemClickListener;

	public ClusterManager(Context context, GoogleMap map) {
		this.map = map;
		this.renderer = new DefaultClusterRenderer<>(context, map, this);
	}

	public void setRenderer(DefaultClusterRenderer<T> renderer) {
		this.renderer = renderer;
	}

	public DefaultClusterRenderer<T> getRenderer() {
		return renderer;
	}

	public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
		itemClickListener = listener;
	}

	/**
	 * Each item becomes a marker at once, at its position, after the renderer has styled it.
	 */
	public void addItems(Collection<T> items) {
		for (T item : items) {
			MarkerOptions options = new MarkerOptions().position(item.getPosition());
			renderer.beforeClusterItemRendered(item, options);
			itemsByMarker.put(map.addMarker(options), item);
		}
	}

	/**
	 * Nothing to do: the stand-in does no clustering, so a camera move changes no marker.
	 */
	@Override
	public void onCameraIdle() {
	}

	/**
	 * Hands the marker's item to the item-click listener; false when there is none or the marker
	 * is not one of this manager's.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		T item = itemsByMarker.get(marker);
		return item != null && itemClickListener != null && itemClickListener.onClusterItemClick(item);
	}
}
