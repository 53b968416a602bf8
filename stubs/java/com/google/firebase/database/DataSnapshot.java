// Stand-in for the Firebase Realtime Database client (not served here): the value read at a path,
// already converted to Map/List/Long/Double/String/Boolean, or null for a missing node.
package com.google.firebase.database;

public class DataSnapshot {

	private final Object value;

	DataSnapshot(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
