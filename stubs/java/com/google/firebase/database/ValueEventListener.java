// Stand-in for the Firebase Realtime Database client (not served here): the callbacks of a read,
// both delivered on the main looper.
package com.google.firebase.database;

public interface ValueEventListener {

	void onDataChange(DataSnapshot snapshot);

	void onCancelled(DatabaseError error);
}
