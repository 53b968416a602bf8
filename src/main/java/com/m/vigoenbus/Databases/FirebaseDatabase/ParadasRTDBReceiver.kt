/*
 * Turns a realtime-database snapshot of bus stops, keyed by id with "n", "lat" and "lon" fields,
 * into stop lists for the UI. The constructor casts the snapshot once and records an error type
 * instead of throwing. getParadas raises that error through checkForErrors, then picks by the
 * filter's operation: nearby stops by distance, a fuzzy search on names and ids, or favourites
 * read from the local database. An empty search returns every stop, with recently viewed ones
 * first. The other public getters read the data directly and skip the error check.
 */
package com.m.vigoenbus.Databases.FirebaseDatabase

import android.content.Context
import android.database.Cursor
import android.location.Location
import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.m.vigoenbus.Databases.FavoritosDatabase
import com.m.vigoenbus.Databases.ParadaHistoryDatabase.ParadaHistoryManager
import com.m.vigoenbus.connectivity.DataDownloadException
import org.simmetrics.metrics.SmithWaterman
import java.io.IOException
import java.util.Locale
import kotlin.math.sqrt

class ParadasRTDBReceiver(ds: DataSnapshot?, var filter: Companion.Filter?) {
    
    /**
     * Compared with getDistancia, which is in degrees; by the ratio in the existing comment, 0.006
     * is roughly 666 m.
     */
    internal var distanciaUbicacion = 0.006f // 0.001º aprox = 111m
    /**
     * A search result must score strictly above 0.25 to be kept; an id match gets 1, the top
     * score.
     */
    internal val BUSQUEDA_NOMBRE_THRESHOLD_BOTTOM = 0.25f
    internal val BUSQUEDA_MAX_MATCH = 1f

    private var data : Map<String, Map<String, Any>>? = null
    var error : DataDownloadException.Type? = null

    /**
     * A null snapshot fails at !! and is reported as remote; a top-level value that is not a map
     * is reported as db. The cast does not check the nested maps, so a wrongly typed field only
     * fails later, when it is read.
     */
    init {
        try {
            // Cast data and check for errors
            @Suppress("UNCHECKED_CAST")
            this.data = ds!!.value as Map<String, Map<String, Any>>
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

    @Throws(IOException::class)
    fun getParadas(context: Context) : List<Parada> {
        checkForErrors()
        // A null filter throws here; a null operation is treated as a search.
        return when(filter!!.operation) {
            Operation.loc -> getCercanas()
            Operation.busq, null -> getBusqueda(context)
            Operation.fav -> getFavoritos(context)
            Operation.loc_all -> throw UnsupportedOperationException()
        }
    }

    /**
     * Throws if data is null or if any stop lacks a name, lat or lon of the expected type.
     */
    fun getParadaLocationList() : List<ParadaLocation> {
        val pListTemp = ArrayList<ParadaLocation>(data!!.size)

        for ((id, dataNested) in data!!) {
            @Suppress("UNCHECKED_CAST")
            pListTemp.add(ParadaLocation(
                    id,
                    dataNested["n"] as String,
                    dataNested["lat"] as Double,
                    dataNested["lon"] as Double
            ))
        }

        return pListTemp
    }

    /**
     * Returns null when the data failed to load, the id is unknown or the stop has no name.
     */
    fun getParadaNombre(id: String) : String? {
        @Suppress("UNCHECKED_CAST")
        return this.data?.get(id)?.get("n") as String?
    }



    private fun getParadaList() : List<Parada> {
        val pListTemp = ArrayList<Parada>(data!!.size)

        for ((id, dataNested) in data!!) {
            @Suppress("UNCHECKED_CAST")
            pListTemp.add(Parada(id, dataNested["n"] as String))
        }

        return pListTemp
    }

    private fun getParadaMatchList() : List<ParadaMatchInfo> {
        val pListTemp = ArrayList<ParadaMatchInfo>(this.data!!.size)

        for ((id, dataNested) in this.data!!) {
            @Suppress("UNCHECKED_CAST")
            pListTemp.add(ParadaMatchInfo(id, dataNested["n"] as String))
        }

        return pListTemp
    }

    /**
     * Absent elements rank after every present one; for example, with list [a, b], c gives 2.
     */
    private fun getIndexOrLen(l : List<Any>, e : Any) : Int {
        return l.indexOf(e).let {
            if (it == -1)
                l.size
            else
                it
        }
    }


    private fun getWhole(context: Context) : List<Parada> {
        // Get parada_recientes sort order
        val recientesIDs = ParadaHistoryManager(context).paradasIDList

        // sortedWith is stable, so stops with the same history index keep their alphabetical
        // order. Recent stops come first in history order, and the rest follow, alphabetical.
        return getParadaList()
            .sortedBy { it.name }
            .sortedWith(Comparator { o1: Parada, o2: Parada ->
                getIndexOrLen(recientesIDs, o1.id)
                    .compareTo(getIndexOrLen(recientesIDs, o2.id))
            })
    }

    @Throws(IOException::class)
    private fun getBusqueda(context: Context) : List<Parada> {

        if (filter!!.searchString == "") return getWhole(context)

        val smithWaterman = SmithWaterman()
        val cleanSearchIn = cleanString(filter!!.searchString)

        // Copy the parada list with additional match information
        val pListTemp = getParadaMatchList().toMutableList()

        for (pTemp in pListTemp) {
            // A query such as "12" gives ids "12", "120" and "312" the maximum score, whatever
            // their names.
            if (pTemp.id.contains(cleanSearchIn))
                pTemp.match = BUSQUEDA_MAX_MATCH
            else
                pTemp.match = smithWaterman.compare(cleanString(pTemp.name), cleanSearchIn)
        }

        return pListTemp
                .filter { it.match > BUSQUEDA_NOMBRE_THRESHOLD_BOTTOM }
                .sortedByDescending { it.match }
    }

    private fun getFavoritos(context: Context) : List<Parada> {
        val favoritosD = FavoritosDatabase(context)
        val cursorParadas : Cursor = favoritosD.favoritos
        // use closes the cursor, and finally closes the database even if the conversion throws.
        val pFav = try { cursorParadas.use { cursorToList(it) } } finally { favoritosD.close() }
        return pFav
    }

    private fun getCercanas() : List<Parada> {
        // Without a location no stop can be ranked, so the result is empty.
        if (filter?.location == null) return emptyList()

        val pCercanas = ArrayList<ParadaLocation>()
        for (pTemp in getParadaLocationList()) {
            if (pTemp.getDistancia(filter!!.location!!) < distanciaUbicacion) {
                pCercanas.add(pTemp)
            }
        }

        // Distances are recomputed inside the comparator rather than cached.
        return pCercanas.sortedWith(Comparator { p1: ParadaLocation, p2: ParadaLocation ->
            p1.getDistancia(filter!!.location!!).compareTo(p2.getDistancia(filter!!.location!!))
        })
    }


    // With a cursor with all the paradas with "es_favorito" columns, returns a list of all of them
    private fun cursorToList(cursorParadas: Cursor): List<Parada> {
        val pListDB = getParadaList()
        val paradaList = ArrayList<Parada>()

        // On an empty cursor isAfterLast is already true, so the loop does not run. Rows keep the
        // cursor's order, and favourites whose id is not in the snapshot are dropped.
        cursorParadas.moveToFirst()
        while (!cursorParadas.isAfterLast) {
            // Add matching paradas with favorite to list
            val idParada = Integer.toString(cursorParadas.getInt(cursorParadas.getColumnIndex("idparada")))
            // Equality compares ids only, so the blank name does not matter; each row scans the
            // whole list.
            val parada = pListDB.firstOrNull { it == Parada(idParada, "") }
            if (parada != null)
                paradaList.add(parada)
            cursorParadas.moveToNext()
        }

        return paradaList
    }

    /**
     * error is only set in the constructor, so this throws the same way on every call.
     */
    private fun checkForErrors() {
        if (error != null)
            throw DataDownloadException(error!!)
    }

    // Removes "áéíóú" from a string to match with another non-cleaned one
    @Throws(IOException::class)
    private fun cleanString(original: String): String {
        // Lowercasing first means capital accented vowels are stripped too; ñ is also mapped, but
        // other diacritics are kept.
        return original.lowercase(Locale.getDefault()).replace("á", "a").replace("é", "e").replace("í", "i")
                .replace("ó", "o").replace("ú", "u").replace("ñ", "n")
    }


    companion object {
        enum class Operation {
            fav, loc, busq, loc_all
        }
        data class Filter(val operation: Operation?, val searchString: String = "", val location: Location? = null)
    }


    // Types
    open class Parada internal constructor(val id: String, val name: String) {
        /**
         * The classes must match exactly, so a ParadaMatchInfo never equals a Parada with the same
         * id.
         */
        override fun equals(other: Any?): Boolean {
            if (other?.javaClass != javaClass) return false

            return (other as Parada).id == id
        }

        override fun hashCode(): Int {
            return id.hashCode()
        }
    }
    class ParadaMatchInfo internal constructor(id: String, name: String) : Parada(id, name) {
        /**
         * Set by getBusqueda; it stays 0 until then.
         */
        var match = 0.0f
    }
    class ParadaLocation internal constructor(id: String, name: String, val lat: Double, val lon: Double) : Parada(id, name) {
        /**
         * Euclidean distance in raw degrees, counting a degree of latitude and a degree of
         * longitude the same.
         */
        fun getDistancia(userLocation: Location): Float {
            return sqrt((lat - userLocation.latitude) * (lat - userLocation.latitude) + (lon - userLocation.longitude) * (lon - userLocation.longitude)).toFloat()
        }
    }
}
