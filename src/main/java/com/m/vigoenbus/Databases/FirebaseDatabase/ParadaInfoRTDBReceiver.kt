/*
 * Wraps one stop's Realtime Database snapshot. The constructor casts its value to a map or records
 * an error kind, and getParada then builds a Parada from keys n, lat and lon. Any failure in
 * either step surfaces from getParada as a DataDownloadException.
 */
package com.m.vigoenbus.Databases.FirebaseDatabase

import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.m.vigoenbus.connectivity.DataDownloadException

class ParadaInfoRTDBReceiver(ds: DataSnapshot?, val pid: String) {
    var data: Map<String,Any>? = null
    var error : DataDownloadException.Type? = null

    init {
        // A null snapshot is classed as remote, and a value that is not a map as db.
        try {
            @Suppress("UNCHECKED_CAST")
            data = ds!!.value as Map<String,Any>
        }catch (e: ClassCastException){
            Log.e("ParadaInfoRTDBLoader","Cast Exception at data getter")
            data = null
            error = DataDownloadException.Type.db
        }catch (e: NullPointerException){
            Log.e("HorariosRTDBLoader","Cancelled db op")
            data = null
            error = DataDownloadException.Type.remote
        }catch (e: Exception){
            Log.e("HorariosRTDBLoader","Unknown exception: $e")
            data = null
            error = DataDownloadException.Type.unkown
        }
    }

    companion object {
        data class Parada(val pid: String, val name : String, val lat: Double, val lon: Double)
    }

    fun getParada() : Parada{
        try{
            @Suppress("UNCHECKED_CAST")
            return Parada(pid,data!!["n"] as String, data!!["lat"]!!as Double, data!!["lon"]!!as Double)
        }catch (npe : NullPointerException) {
            // Keeps the error from init, so a null snapshot still reports remote; a missing lat or
            // lon with no earlier error reports db.
            error = error ?: DataDownloadException.Type.db
            throw DataDownloadException(error!!)
        }catch (e: Exception){
            Log.e("HorariosRTDBLoader","Unexpected map format")
            throw DataDownloadException(DataDownloadException.Type.db)
        }
    }

}
