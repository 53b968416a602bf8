/*
 * Wraps the Room favourites database so callers work only with stop IDs. Reads come back as
 * LiveData ordered by position, while add, delete and reorder call the DAO synchronously on the
 * calling thread. Room rejects such calls on the main thread unless the builder allows it, and
 * this builder does not.
 */
package com.m.vigoenbus.Databases.FavoritosDatabaseNew

import android.arch.lifecycle.LiveData
import android.arch.persistence.room.Room
import android.content.Context

class FavoritoManager(context: Context) {

    private val db = Room.databaseBuilder(context, FavoritoDB::class.java, "favoritos-room-db").build()
    private val dao = db.favoritoDao()

    fun getParadasIDList(): LiveData<List<String>> {
        return dao.getFavList()
    }

    /**
     * Deletion matches on the ID alone, so the default position passed here has no effect.
     */
    fun delete(paradaID: String) {
        dao.delete(
            Favorito(
                paradaID
            )
        )
    }

    /**
     * Adding an ID that is already stored replaces its row and resets its position to
     * Int.MAX_VALUE.
     */
    fun add(paradaID: String) {
        dao.insertParada(
            Favorito(
                paradaID
            )
        )
    }

    // Stores the new order, rewriting only the entries whose position changed
    fun updateParadaID(listaIDs: List<String>) {
        val fullList = dao.getFullList()
        for (e in listaIDs.withIndex()) {
            val position = fullList.find { fav -> fav.paradaID == e.value }?.position
            // Example: for the list [a, b] with a stored at pos 1, a is rewritten at 0. An ID not
            // yet in the table gives null and is inserted.
            if (position == null || position != e.index) {
                dao.insertParada(
                    Favorito(
                        e.value,
                        e.index
                    )
                )
            }
        }
    }
}
