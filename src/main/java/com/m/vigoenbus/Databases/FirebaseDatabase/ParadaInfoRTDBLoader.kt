/*
 * Reads the location node /paradas_location/<pid> once and passes it, with the stop ID, to the
 * callback in a ParadaInfoRTDBReceiver. On cancellation it passes a null snapshot. Unlike the
 * schedule loader, it does not keep this path synced for offline reads.
 */
package com.m.vigoenbus.Databases.FirebaseDatabase

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class ParadaInfoRTDBLoader(pid: String, resultReceiver: (ParadaInfoRTDBReceiver) -> Unit) {

    val db = FirebaseDatabaseLoader.getDatabase()

    init {
        val mDatabase = db.getReference("/paradas_location").child(pid)

        mDatabase.addListenerForSingleValueEvent(object : ValueEventListener {

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                resultReceiver(ParadaInfoRTDBReceiver(dataSnapshot, pid))
            }

            override fun onCancelled(databaseError: DatabaseError) {
                resultReceiver(ParadaInfoRTDBReceiver(null, pid))
            }
        })
    }
}
