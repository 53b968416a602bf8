/*
 * Parses a schedule snapshot, whose value is a JSON string, into a map from day-type code to line
 * to a list of time strings. When parsing fails it records a DataDownloadException type instead of
 * throwing. The accessors translate the app's day-type ints into the stored codes and call
 * checkForErrors first. As a result, a failed load surfaces as an exception only when data is
 * requested.
 */
package com.m.vigoenbus.Databases.FirebaseDatabase

import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.m.vigoenbus.connectivity.DataDownloadException
import com.m.vigoenbus.detail.horarios.Horarios
import org.json.JSONArray
import org.json.JSONObject

class HorariosRTDBReceiver(ds: DataSnapshot?) {

    var data: Map<String, Map<String, List<String>>>? = null
    var error: DataDownloadException.Type? = null

    /**
     * A null snapshot lands in the NullPointerException branch (remote). A value of the wrong
     * type, at the top or nested, lands in the ClassCastException branch (db), and malformed JSON
     * falls to the generic branch.
     */
    init {
        try {
            data = jsonToDayTypeMap(ds!!.value as String)
        } catch (e: ClassCastException) {
            Log.e("HorariosRTDBLoader", "Cast Exception at data getter")
            data = null
            error = DataDownloadException.Type.db
        } catch (e: NullPointerException) {
            Log.e("HorariosRTDBLoader", "Cancelled db op")
            data = null
            error = DataDownloadException.Type.remote
        } catch (e: Exception) {
            Log.e("HorariosRTDBLoader", "Unknown exception: $e")
            data = null
            error = DataDownloadException.Type.unkown
        }
    }

    fun jsonToDayTypeMap(jsonString: String): Map<String, Map<String, List<String>>> {
        val finalMap = mutableMapOf<String, Map<String, List<String>>>()
        val jsonObject = JSONObject(jsonString)
        jsonObject.keys().forEach {
            finalMap[it] = jsonToLineaMap(jsonObject.get(it) as JSONObject)
        }
        return finalMap
    }

    fun jsonToLineaMap(source: JSONObject): Map<String, List<String>> {
        val finalMap = mutableMapOf<String, List<String>>()
        source.keys().forEach {
            finalMap[it] = jsonToStringList(source.get(it) as JSONArray)
        }
        return finalMap
    }

    fun jsonToStringList(source: JSONArray): List<String> {
        val finalList = mutableListOf<String>()
        for (i in 0 until source.length()) {
            finalList.add(source.get(i) as String)
        }
        return finalList
    }

    fun getTDVFromInt(td: Int): String =
        when (td) {
            Horarios.TIPODIALABORABLE -> "L01"
            Horarios.TIPODIASABADO -> "S01"
            Horarios.TIPODIADOMINGO -> "F01"
            else -> ""
        }

    fun checkForErrors() {
        if (error != null) {
            throw DataDownloadException(error!!)
        }
    }

    fun getLineas(td: Int): List<String>? {
        checkForErrors()
        // Returns null when the day type has no entry. The lines keep the order in which their
        // JSON keys were read.
        return data?.get(getTDVFromInt(td))?.keys?.toList()
    }

    /**
     * Example: the label "linea" with the lines [A, C3] gives [{linea=A}, {linea=C3}].
     */
    fun getLineasViewMapList(td: Int, label: String) = getLineas(td)?.map { mapOf(label to it) }

    /**
     * The keys are the day types in Horarios.TIPOS_DIA, and a day type without data maps to null.
     * Each lookup runs checkForErrors, so a recorded error throws on the first day type.
     */
    fun getAllLineasMapLists(label: String) =
        Horarios.TIPOS_DIA.map { it to getLineasViewMapList(it, label) }.toMap()

    fun getHorarios(td: Int, linea: String): List<String>? {
        checkForErrors()
        return data?.get(getTDVFromInt(td))?.get(linea)
    }

}
