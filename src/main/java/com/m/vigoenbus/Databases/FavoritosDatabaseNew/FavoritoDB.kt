/*
 * Room database over the Favorito table at schema version 1, exposing the DAO that Room
 * implements.
 */
package com.m.vigoenbus.Databases.FavoritosDatabaseNew

import android.arch.persistence.room.Database
import android.arch.persistence.room.RoomDatabase

@Database(entities = [Favorito::class], version = 1)
abstract class FavoritoDB: RoomDatabase(){
    abstract fun favoritoDao(): FavoritoDao
}
