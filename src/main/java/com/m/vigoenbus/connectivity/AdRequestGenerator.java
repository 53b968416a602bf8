/*
 * Builds ad requests that always register every listed test device and add the caller's location
 * when one is given; the no-argument form sends no location.
 */
package com.m.vigoenbus.connectivity;

import android.location.Location;

import com.google.android.gms.ads.AdRequest;

public class AdRequestGenerator {

	private static final String[] TESTDEVICES = new String[]{"B3EEABB8EE11C2BE770B684D95219ECB"};

	public static AdRequest getRequest(Location location) {
		AdRequest.Builder builder = new AdRequest.Builder();
		for (String testDevice : TESTDEVICES) { builder.addTestDevice(testDevice); }
		if (location != null) { builder.setLocation(location); }
		return builder.build();
	}

	public static AdRequest getRequest(){
		return getRequest(null);
	}

}
