// Stand-in for the Google Maps Android API (needs Google Play services, not available here): a
// support-library fragment that draws nothing and hands out one in-memory GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	public SupportMapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	/**
	 * The callback runs later on the main looper, always with this fragment's one map.
	 */
	public void getMapAsync(final OnMapReadyCallback callback) {
		final GoogleMap readyMap = getOrCreateMap();
		new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(readyMap));
	}

	private synchronized GoogleMap getOrCreateMap() {
		if (map == null) {
			map = new GoogleMap();
		}
		return map;
	}
}
