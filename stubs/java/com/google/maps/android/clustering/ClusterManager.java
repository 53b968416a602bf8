// Stand-in for the Google Maps Android utility library's clustering (its maps need Google Play
// services, not available here): on cluster() or a camera idle, puts each added item on the map as
// its own marker, styled by the renderer, and turns marker taps into item clicks. It never groups
// items into clusters.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class ClusterManager<T extends ClusterItem>
		implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {

	public interface OnClusterItemClickListener<T extends ClusterItem> {
		boolean onClusterItemClick(T item);
	}

	private final GoogleMap map;
	private final Map<Marker, T> itemsByMarker = new IdentityHashMap<>();
	private final List<T> pending = new ArrayList<>();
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
	 * The items are only kept: they reach the map on the next cluster() or camera idle.
	 */
	public void addItems(Collection<T> items) {
		pending.addAll(items);
	}

	/**
	 * Each item added since the last call becomes a marker, at its position, after the renderer
	 * has styled it.
	 */
	public void cluster() {
		for (T item : pending) {
			MarkerOptions options = new MarkerOptions().position(item.getPosition());
			renderer.beforeClusterItemRendered(item, options);
			itemsByMarker.put(map.addMarker(options), item);
		}
		pending.clear();
	}

	@Override
	public void onCameraIdle() {
		cluster();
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
