/*
 * Keeps a capped stop history. recordAccess upserts a row, then purgeDB drops the oldest one once
 * the count passes MAX_PARADAS, and the getters read back newest first.
 */
package com.m.vigoenbus.Databases.ParadaHistoryDatabase

import android.arch.persistence.room.Room
import android.content.Context

class ParadaHistoryManager(context: Context) {
    val MAX_PARADAS = 25
    private val db = Room.databaseBuilder(
            context,
            ParadaHistoryDB::class.java, "room-db"
    ).build()
    private val dao = db.paradaHistoryDao()

    fun recordAccess(paradaID: String) {
        dao.insertParada(ParadaHistory(paradaID))
        purgeDB()
    }

    /**
     * Deletes one row per call, which is enough because each insert adds at most one.
     */
    private fun purgeDB() {
        if (dao.getParadaCount() > MAX_PARADAS) {
            dao.delete(dao.getOldestParada())
        }
    }

    val paradasIDList : List<String>
        get() = dao.getParadaIDList()

    val paradasList : List<ParadaHistory>
        get() = dao.getParadaList()

    fun deleteAll(){
        dao.deleteAll(dao.getParadaList())
    }
}
