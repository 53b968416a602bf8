/*
 * Room entity for one favourite stop: the stop ID is the primary key, and the position orders the
 * list, defaulting to Int.MAX_VALUE so new entries sort last.
 */
package com.m.vigoenbus.Databases.FavoritosDatabaseNew

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import android.support.annotation.NonNull

@Entity(tableName = "favoritos3")
class Favorito(paradaID: String, position: Int = Int.MAX_VALUE) {

    @ColumnInfo(name = "parada_id")
    @PrimaryKey
    @NonNull
    var paradaID: String? = paradaID

    @ColumnInfo(name = "pos")
    @NonNull
    var position: Int? = position

}
