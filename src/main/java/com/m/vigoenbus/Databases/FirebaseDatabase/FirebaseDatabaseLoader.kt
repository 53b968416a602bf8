package com.m.vigoenbus.Databases.FirebaseDatabase

import com.google.firebase.database.FirebaseDatabase

/**
 * The one database instance every loader reads from.
 */
object FirebaseDatabaseLoader {
    fun getDatabase(): FirebaseDatabase = FirebaseDatabase.getInstance()
}
