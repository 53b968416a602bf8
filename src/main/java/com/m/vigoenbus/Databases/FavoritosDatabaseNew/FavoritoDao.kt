/*
 * Room queries on favoritos3: a blocking full read, an ID list ordered by position and observed as
 * LiveData, and an upsert and a delete matched by primary key.
 */
package com.m.vigoenbus.Databases.FavoritosDatabaseNew

import android.arch.lifecycle.LiveData
import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query

@Dao
interface FavoritoDao{

    @Query("SELECT * FROM favoritos3")
    fun getFullList(): List<Favorito>

    @Query("SELECT parada_id FROM favoritos3 ORDER BY pos ASC")
    fun getFavList(): LiveData<List<String>>

    /**
     * REPLACE makes this an upsert, so writing an existing parada_id overwrites its position;
     * FavoritoManager relies on this when reordering.
     */
    @Insert(onConflict =  OnConflictStrategy.REPLACE)
    fun insertParada(parada: Favorito)

    @Delete
    fun delete(parada: Favorito)

}
