/*
 * Reads /paradas_location once, starting inside the constructor, and passes a ParadasRTDBReceiver
 * built from the result and the filter to the callback.
 */
package com.m.vigoenbus.Databases.FirebaseDatabase

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class ParadasRTDBLoader(resultReceiver: (ParadasRTDBReceiver) -> Unit, val filter: ParadasRTDBReceiver.Companion.Filter){
    val db = FirebaseDatabaseLoader.getDatabase()
    init {
        val reference = db.getReference("/paradas_location")
        // Keeps a local copy of this node in sync, so the one-shot read can be answered from it.
        reference.keepSynced(true)
        reference.addListenerForSingleValueEvent(
                object : ValueEventListener {
                    override fun onDataChange(dataSnapshot : DataSnapshot) {
                        resultReceiver(ParadasRTDBReceiver(dataSnapshot,filter))
                    }
                    override fun onCancelled(databaseError : DatabaseError) {
                        // The callback runs even on cancel, with a null snapshot and a null
                        // filter.
                        resultReceiver(ParadasRTDBReceiver(null,null))
                    }
                 })
    }
}
