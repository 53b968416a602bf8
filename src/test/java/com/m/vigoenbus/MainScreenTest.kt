/*
 * Robolectric tests of the main stop list and its filters: opening history, search, favourites,
 * nearby stops, the back key, tapping a stop, and a failed stop read. byName lists the seven known
 * stops in plain String order, where uppercase sorts before lowercase, so "Rúa Urzaiz" comes
 * before "Rúa da Coruña". Each launch waits until the list has rows before any assertion.
 */
package com.m.vigoenbus

import android.Manifest
import android.app.Application
import android.arch.persistence.room.Room
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.m.vigoenbus.Databases.FavoritosDatabase
import com.m.vigoenbus.Databases.FirebaseDatabase.ParadasRTDBLoader
import com.m.vigoenbus.Databases.FirebaseDatabase.ParadasRTDBReceiver
import com.m.vigoenbus.Databases.ParadaHistoryDatabase.ParadaHistory
import com.m.vigoenbus.Databases.ParadaHistoryDatabase.ParadaHistoryDB
import com.m.vigoenbus.Databases.ParadaHistoryDatabase.ParadaHistoryManager
import com.m.vigoenbus.connectivity.DataDownloadException
import com.m.vigoenbus.detail.ParadaDetailActivity
import com.m.vigoenbus.master.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val byName = listOf("Estación de Guixar", "Gran Vía, 12", "Praza de América", "Praza de Compostela",
            "Rúa Sanjurjo Badía, 120", "Rúa Urzaiz, 100", "Rúa da Coruña, 30")

    private fun launch(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { list(activity).adapter.count > 0 }
        return activity
    }

    private fun list(activity: MainActivity) = activity.findViewById<ListView>(R.id.parada_list)
    /**
     * Takes the first text of each row, the stop name.
     */
    private fun names(activity: MainActivity) = rows(list(activity).adapter).map { it[0] }
    private fun menu(activity: MainActivity): Menu = shadowOf(activity).optionsMenu

    /**
     * Grants both location permissions and sets the network provider's last known location. A null
     * at leaves no known location.
     */
    private fun grantLocation(at: Location?) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at)
    }

    /**
     * Stamps the location with the current wall and elapsed clocks, so it carries present times.
     */
    private fun location(lat: Double, lon: Double) = Location(LocationManager.NETWORK_PROVIDER).apply {
        latitude = lat
        longitude = lon
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    @Test
    fun startShowsTheStopsTabTheMapButtonAndTheMenu() {
        val activity = launch()
        val tabs = activity.findViewById<ViewGroup>(R.id.tl_3)
        assertEquals(1, tabs.childCount)
        assertEquals("Paradas", (tabs.getChildAt(0) as TextView).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.switch_map).visibility)
        listOf(R.id.action_about, R.id.action_rate, R.id.action_privacy, R.id.action_search, R.id.action_fav,
                R.id.action_location).forEach { assertTrue(menu(activity).findItem(it).isVisible) }
    }

    @Test
    fun listShowsEveryStopWithOpenedOnesFirstNewestFirst() {
        // Writes straight into the room-db history database; allowMainThreadQueries lets these
        // inserts run on the test thread.
        val dao = Room.databaseBuilder(app, ParadaHistoryDB::class.java, "room-db").allowMainThreadQueries().build()
                .paradaHistoryDao()
        dao.insertParada(ParadaHistory("5800").apply { access_time = 100 })
        // 14264 is opened at time 200, after 5800 at time 100, so it is the newest.
        dao.insertParada(ParadaHistory("14264").apply { access_time = 200 })

        val rows = rows(list(launch()).adapter)
        // The newest opened stop, 14264, heads the list as "Praza de América" with "Parada nº
        // 14264" beside it.
        assertEquals(listOf("Praza de América", "Parada nº 14264"), rows[0])
        val opened = listOf("Praza de América", "Estación de Guixar")
        // Opened stops come first, newest first; the rest follow in byName order with the opened
        // ones removed.
        assertEquals(opened + (byName - opened), rows.map { it[0] })
    }

    @Test
    fun historyKeepsTheNewest25() {
        val dao = Room.databaseBuilder(app, ParadaHistoryDB::class.java, "room-db").allowMainThreadQueries().build()
                .paradaHistoryDao()
        (1..25).forEach { dao.insertParada(ParadaHistory("$it").apply { access_time = it.toLong() }) }

        val ids = offMain {
            // Recording 5800 makes 26 entries. The list keeps 25, drops the oldest ("1") and puts
            // 5800 first.
            ParadaHistoryManager(app).apply { recordAccess("5800") }.paradasIDList
        }
        assertEquals(25, ids.size)
        assertEquals("5800", ids[0])
        assertFalse("1" in ids)
    }

    @Test
    fun searchFiltersOnEveryKeystrokeAndTurningItOffGivesTheListBack() {
        val activity = launch()
        val field = activity.findViewById<EditText>(R.id.searchView)
        select(activity, R.id.action_search)
        assertEquals(View.VISIBLE, field.visibility)

        // An id containing the text outranks every name.
        field.setText("1427")
        waitUntil { names(activity).size < byName.size }
        // The three ids containing "1427" come first; their order among themselves is not checked,
        // hence the set.
        assertEquals(setOf("Rúa Urzaiz, 100", "Gran Vía, 12", "Praza de Compostela"), names(activity).take(3).toSet())
        // Names are compared without accents, best first.
        field.setText("praza de c")
        eventually(listOf("Praza de Compostela", "Praza de América")) { names(activity).take(2) }
        // "qqvi" shares "vi" with "gran via" only (0.5); "qqqv" shares one letter, exactly 0.25, so none.
        field.setText("qqvi")
        eventually(listOf("Gran Vía, 12")) { names(activity) }
        field.setText("qqqv")
        eventually(emptyList()) { names(activity) }

        // Turning search off hides and empties the field and brings back all seven stops.
        select(activity, R.id.action_search)
        assertEquals(View.GONE, field.visibility)
        assertEquals("", field.text.toString())
        eventually(byName) { names(activity) }
    }

    @Test
    fun favouritesFilterListsOnlyStoredStopsAndHidesTheOtherFilters() {
        FavoritosDatabase(app).apply {
            addFavorito("5800", app)
            // A favourite with no matching stop is left out of the list.
            addFavorito("9999", app) // not a known stop
            addFavorito("14264", app)
            close()
        }
        val activity = launch()
        select(activity, R.id.action_fav)
        eventually(listOf("Estación de Guixar", "Praza de América")) { names(activity) }
        // While favourites are shown, the search and nearby actions are hidden.
        assertFalse(menu(activity).findItem(R.id.action_search).isVisible)
        assertFalse(menu(activity).findItem(R.id.action_location).isVisible)

        select(activity, R.id.action_fav)
        eventually(byName) { names(activity) }
        assertTrue(menu(activity).findItem(R.id.action_search).isVisible)
    }

    @Test
    fun nearbyFilterListsStopsWithin0006DegreesNearestFirstAndRefreshRerunsIt() {
        // From 42.2376, -8.7201, three stops fall within 0.006 degrees, ordered nearest first.
        grantLocation(location(42.2376, -8.7201))
        val activity = launch()
        select(activity, R.id.action_location)
        eventually(listOf("Rúa Urzaiz, 100", "Gran Vía, 12", "Praza de Compostela")) { names(activity) }
        assertTrue(menu(activity).findItem(R.id.action_update).isVisible)

        // A new location at 42.242, -8.712 is reported to the provider; only Guixar lies near it.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(LocationManager.NETWORK_PROVIDER, location(42.242, -8.712))
        shadowOf(Looper.getMainLooper()).idle() // the helper gets the new fix
        // Refresh runs the nearby filter again with the newer location.
        select(activity, R.id.action_update)
        eventually(listOf("Estación de Guixar")) { names(activity) }
    }

    @Test
    fun nearbyFilterTurnsOffWithoutALocationOrWhenThePermissionIsRefused() {
        grantLocation(null)
        val known = launch()
        select(known, R.id.action_location)
        // With no last known location, the nearby filter turns itself off and hides refresh.
        assertFalse(menu(known).findItem(R.id.action_location).isChecked)
        assertFalse(menu(known).findItem(R.id.action_update).isVisible)
        // The other filters come back with the list.
        assertTrue(listOf(R.id.action_fav, R.id.action_search).all { menu(known).findItem(it).isVisible })

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val refused = launch()
        select(refused, R.id.action_location)
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(refused).lastRequestedPermission.requestedPermissions[0])
        // The activity is answered with request code 1 and a denial, as the system would after the
        // request asserted above.
        refused.onRequestPermissionsResult(1, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(refused.getString(R.string.error_ubicacion), ShadowToast.getTextOfLatestToast())
        assertFalse(menu(refused).findItem(R.id.action_location).isChecked)
        assertTrue(listOf(R.id.action_fav, R.id.action_search).all { menu(refused).findItem(it).isVisible })
        // After the refusal the full list returns.
        eventually(byName) { names(refused) }
    }

    @Test
    fun backTurnsTheActiveFilterOffThenLeaves() {
        val activity = launch()
        select(activity, R.id.action_search)
        // The first back press only turns search off; the activity keeps running.
        activity.onBackPressed()
        assertFalse(menu(activity).findItem(R.id.action_search).isChecked)
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        // With no filter left, the second back press finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun tappingAStopRecordsItAndOpensItsDetail() {
        val activity = launch()
        val list = list(activity)
        val position = names(activity).indexOf("Gran Vía, 12")
        // The position comes from names(...), so the tap lands on the row for "Gran Vía, 12"
        // wherever it sits.
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ParadaDetailActivity::class.java.name, intent.component!!.className)
        assertEquals("14272", intent.getStringExtra("item_id"))
        assertEquals("Gran Vía, 12", intent.getStringExtra("parada_name"))
        // The tap records 14272 in the history, and a fresh launch then lists Gran Vía first.
        eventually(listOf("14272")) { offMain { ParadaHistoryManager(app).paradasIDList } }
        assertEquals("Gran Vía, 12", names(launch())[0])
    }

    @Test
    fun aFailedOrCancelledReadRaisesARemoteDataDownloadException() {
        // A data file that does not exist makes the stop read fail; getParadas then throws
        // DataDownloadException with the remote type.
        withFirebaseData("stubs/missing.json") {
            var receiver: ParadasRTDBReceiver? = null
            ParadasRTDBLoader({ receiver = it }, ParadasRTDBReceiver.Companion.Filter(ParadasRTDBReceiver.Companion.Operation.busq))
            waitUntil { receiver != null }
            val error = try {
                receiver!!.getParadas(app)
                null
            } catch (e: DataDownloadException) {
                e
            }
            assertEquals(DataDownloadException.Type.remote, error?.type)
        }
    }
}
