/*
 * Reads the schedule node /paradas/<pid>/h from Firebase Realtime Database once and hands the
 * callback a HorariosRTDBReceiver. On cancellation it passes a null snapshot, which the receiver
 * records as a remote error.
 */
package com.m.vigoenbus.Databases.FirebaseDatabase

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class HorariosRTDBLoader(pid: String, resultReceiver: (HorariosRTDBReceiver) -> Unit) {

    val db = FirebaseDatabaseLoader.getDatabase()

    init {
        val mDatabase = db.getReference("/paradas").child(pid).child("h")
        // keepSynced keeps a local copy of this path up to date, so later reads can be served
        // while offline.
        mDatabase.keepSynced(true)

        mDatabase.addListenerForSingleValueEvent(object : ValueEventListener {

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                resultReceiver(HorariosRTDBReceiver(dataSnapshot))
            }

            override fun onCancelled(databaseError: DatabaseError) {
                resultReceiver(HorariosRTDBReceiver(null))
            }
        })
    }
}
