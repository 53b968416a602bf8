/*
 * Queries over the stop history. List reads come newest first by access_time, and an insert
 * replaces any row with the same stop ID, which refreshes its time.
 */
package com.m.vigoenbus.Databases.ParadaHistoryDatabase

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query

@Dao
interface ParadaHistoryDao {
    @Query("SELECT parada_id FROM paradahistory ORDER BY access_time DESC")
    fun getParadaIDList(): List<String>

    @Query("SELECT * FROM paradahistory ORDER BY access_time DESC")
    fun getParadaList(): List<ParadaHistory>

    /**
     * Ascending order with LIMIT 1 yields the least recently accessed stop, which is used for
     * trimming.
     */
    @Query("SELECT * FROM paradahistory ORDER BY access_time LIMIT 1")
    fun getOldestParada(): ParadaHistory

    @Query("SELECT COUNT (*) FROM paradahistory")
    fun getParadaCount(): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertParada(parada: ParadaHistory)

    @Delete()
    fun delete(parada: ParadaHistory)

    /**
     * Rows are matched by primary key, so passing the full list empties the table.
     */
    @Delete()
    fun deleteAll(pl : List<ParadaHistory>)
}
