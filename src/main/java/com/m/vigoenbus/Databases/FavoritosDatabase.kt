/*
 * Keeps the ids of favourite stops in one SQLite table whose only column is an integer primary
 * key. Stops are added by id, removed by id, checked for presence or read out all together, and
 * each call opens the helper's readable or writable database on demand.
 */
package com.m.vigoenbus.Databases

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The stops marked as favourite, one row each.
 */
class FavoritosDatabase(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        // The primary key allows each stop at most once, so the count in checkFavorito is only
        // ever 0 or 1.
        db.execSQL("CREATE TABLE $TABLE ($ID_PARADA INTEGER PRIMARY KEY)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Every favourite, with its stop id in the integer column idparada.
     */
    val favoritos: Cursor
        get() = readableDatabase.query(TABLE, arrayOf(ID_PARADA), null, null, null, null, null)

    /**
     * The id goes in as a text argument. Because the column has integer affinity, SQLite converts
     * "14272" to 14272 before comparing, so text ids still match stored rows.
     */
    fun checkFavorito(id: String): Boolean =
        DatabaseUtils.queryNumEntries(readableDatabase, TABLE, "$ID_PARADA = ?", arrayOf(id)) > 0

    fun addFavorito(id: String, context: Context) {
        val values = ContentValues()
        // A non-numeric id makes toInt throw NumberFormatException before anything is written.
        values.put(ID_PARADA, id.toInt())
        // Adding a stop that is already stored hits the primary key. CONFLICT_IGNORE skips that
        // row and returns -1 instead of raising an error.
        writableDatabase.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE)
    }

    fun deleteFavorito(id: String) {
        writableDatabase.delete(TABLE, "$ID_PARADA = ?", arrayOf(id))
    }

    companion object {
        const val DATABASE_NAME = "favoritos.db"
        const val DATABASE_VERSION = 1
        const val TABLE = "favoritos"
        const val ID_PARADA = "idparada"
    }
}
