// Stand-in for the Firebase Realtime Database client (not served here): why a read was cancelled.
package com.google.firebase.database;

public class DatabaseError {

	private final String message;

	public DatabaseError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
