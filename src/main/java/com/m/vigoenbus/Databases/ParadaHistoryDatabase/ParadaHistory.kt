/*
 * Room row recording when a bus stop was last opened. The stop ID is the primary key, and the
 * access time is stamped when the object is constructed.
 */
package com.m.vigoenbus.Databases.ParadaHistoryDatabase

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import android.support.annotation.NonNull

import com.m.vigoenbus.Utilities.AuxMethods

@Entity(tableName = "paradahistory")
class ParadaHistory(paradaID : String){
    @PrimaryKey @ColumnInfo(name = "parada_id") @NonNull
    var paradaID: String? = paradaID

    /**
     * Seconds since startingDate, so re-inserting a stop refreshes its recency.
     */
    @ColumnInfo(name = "access_time") @NonNull
    var access_time: Long? = AuxMethods.unixMillisecondsToAppSeconds(System.currentTimeMillis()).toLong()
}
