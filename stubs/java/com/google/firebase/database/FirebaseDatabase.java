// Stand-in for the Firebase Realtime Database client (not served here): one shared instance whose
// references read the sample export loaded by com.m.vigoenbus.stubs.SampleData.
package com.google.firebase.database;

public class FirebaseDatabase {

	private static FirebaseDatabase instance;

	private FirebaseDatabase() {
	}

	public static synchronized FirebaseDatabase getInstance() {
		if (instance == null) {
			instance = new FirebaseDatabase();
		}
		return instance;
	}

	/**
	 * A path such as "/paradas" or "paradas/14271"; empty segments are ignored, so "" or "/" is the
	 * root.
	 */
	public DatabaseReference getReference(String path) {
		return new DatabaseReference(DatabaseReference.segments(path));
	}
}
