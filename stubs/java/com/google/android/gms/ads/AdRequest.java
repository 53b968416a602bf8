// Stand-in for the Google Mobile Ads SDK (needs Google Play services, not available here): what an
// ad request would ask for; nothing ever sends it.
package com.google.android.gms.ads;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdRequest {

	private final List<String> testDevices;
	private final Location location;

	private AdRequest(Builder builder) {
		testDevices = Collections.unmodifiableList(new ArrayList<>(builder.testDevices));
		location = builder.location;
	}

	public static final class Builder {

		private final List<String> testDevices = new ArrayList<>();
		private Location location;

		public Builder() {
		}

		public Builder addTestDevice(String deviceId) {
			testDevices.add(deviceId);
			return this;
		}

		public Builder setLocation(Location location) {
			this.location = location;
			return this;
		}

		public AdRequest build() {
			return new AdRequest(this);
		}
	}
}
