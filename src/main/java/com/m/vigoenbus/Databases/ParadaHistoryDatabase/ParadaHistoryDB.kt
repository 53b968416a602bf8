/*
 * Room database holding only the stop-history table at version 1; Room generates the DAO accessor.
 */
package com.m.vigoenbus.Databases.ParadaHistoryDatabase

import android.arch.persistence.room.Database
import android.arch.persistence.room.RoomDatabase

@Database(entities = [ParadaHistory::class], version = 1)
abstract class ParadaHistoryDB : RoomDatabase() {
    abstract fun paradaHistoryDao(): ParadaHistoryDao
}
