/*
 * Robolectric tests of the all-stops map and the single-stop map, stop-location read errors, the
 * about, rate and privacy actions, FavoritoManager's ordering, and LineaBus formatting. Maps are
 * reached through the permission flow, and the started intent is then launched as its own
 * activity. Favourite and history writes run inside offMain, and observed lists are checked
 * through eventually.
 */
package com.m.vigoenbus

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.content.pm.ResolveInfo
import android.net.Uri
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.m.vigoenbus.Databases.FavoritosDatabaseNew.FavoritoManager
import com.m.vigoenbus.Databases.FirebaseDatabase.ParadaInfoRTDBLoader
import com.m.vigoenbus.Databases.FirebaseDatabase.ParadaInfoRTDBReceiver
import com.m.vigoenbus.Databases.ParadaHistoryDatabase.ParadaHistoryManager
import com.m.vigoenbus.connectivity.DataDownloadException
import com.m.vigoenbus.connectivity.DataDownloadException.Type
import com.m.vigoenbus.detail.LineaBus
import com.m.vigoenbus.detail.LineaBusComparator
import com.m.vigoenbus.detail.ParadaDetailActivity
import com.m.vigoenbus.maps.DetailMapsActivity
import com.m.vigoenbus.maps.MapsActivity
import com.m.vigoenbus.master.AboutActivity
import com.m.vigoenbus.master.MainActivity
import com.m.vigoenbus.stubs.RealTimeServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MapsAndMoreTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The store URI that the rate action tries first.
     */
    private val market = "market://details?id=com.m.vigoenbus"
    /**
     * The web store page that rate uses when no app handles the store URI.
     */
    private val web = "http://play.google.com/store/apps/details?id=com.m.vigoenbus"

    private fun <T : Activity> launch(type: Class<T>, intent: Intent? = null) = Robolectric.buildActivity(type, intent).setup().get()
    private fun main() = launch(MainActivity::class.java)
    private fun started(a: Activity) = shadowOf(a).nextStartedActivity
    // Skips the permission dialog.
    private fun opened(a: Activity) = generateSequence { started(a) }.firstOrNull { it.component != null }
    /**
     * Camera target latitude, longitude and zoom, all as Double, so they compare with a single
     * list.
     */
    private fun camera(m: GoogleMap) = m.cameraPosition.run { listOf(target.latitude, target.longitude, zoom.toDouble()) }

    private fun tapMapButton(a: Activity) = a.findViewById<View>(R.id.switch_map).performClick()
    /**
     * The map is stored from getMapAsync's callback into slot 0 and returned once that slot is
     * set.
     */
    private fun mapOf(a: AppCompatActivity) = arrayOfNulls<GoogleMap>(1).also { m ->
        (a.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { m[0] = it }
        waitUntil { m[0] != null }
    }[0]!!

    @After
    fun dropRealTimeRequests() = cancelRealTimeRequests()

    @Test
    fun mapShowsEveryStopAndOpensTheTappedOne() {
        val main = main()
        tapMapButton(main)
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(ACCESS_FINE_LOCATION, request.requestedPermissions[0])
        // No screen opens until the permission request has been answered.
        assertNull(opened(main))
        // Even a denial opens the map, just without location.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        val intent = opened(main)!!
        assertEquals(MapsActivity::class.java.name, intent.component!!.className)

        val maps = launch(MapsActivity::class.java, intent)
        val map = mapOf(maps)
        // Seven markers, one per known stop.
        waitUntil { map.markers.size == 7 }
        // With no stop chosen, the camera starts at this fixed target with zoom 11.
        assertEquals(listOf(42.2260892, -8.7254259, 11.0), camera(map))
        assertTrue(map.markers.all { it.icon.resourceId == R.drawable.ic_directions_bus_black })
        // The marker at latitude 42.2345 is Gran Vía, stop 14272; clicking it opens that stop's
        // detail.
        assertTrue(map.clickMarker(map.markers.single { it.position.latitude == 42.2345 }))
        val detail = opened(maps)!!
        assertEquals(listOf(ParadaDetailActivity::class.java.name, "14272", "Gran Vía, 12"),
                listOf(detail.component!!.className) + listOf("item_id", "parada_name").map { detail.getStringExtra(it) })

        // On the map screen, the map button finishes the activity instead of opening another one.
        tapMapButton(maps)
        assertTrue(maps.isFinishing)
    }

    @Test
    fun mapOpensAtOnceWhenFineLocationIsGranted() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val fine = main()
        tapMapButton(fine)
        // With fine location already granted, no request is made and the map opens at once.
        assertNull(shadowOf(fine).lastRequestedPermission)
        assertEquals(MapsActivity::class.java.name, opened(fine)!!.component!!.className)
    }

    @Test
    fun stopMapCentresOnTheStopOrToasts() {
        RealTimeServer.start()
        val detail = launch(ParadaDetailActivity::class.java, Intent(app, ParadaDetailActivity::class.java)
                .putExtra("item_id", "14272").putExtra("parada_name", "Gran Vía, 12"))
        select(detail, R.id.action_map)
        val request = shadowOf(detail).lastRequestedPermission
        assertEquals(ACCESS_FINE_LOCATION, request.requestedPermissions[0])
        detail.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        val intent = opened(detail)!!
        assertEquals(listOf(DetailMapsActivity::class.java.name, "14272"), listOf(intent.component!!.className, intent.getStringExtra("paradaID")))

        val map = mapOf(launch(DetailMapsActivity::class.java, intent))
        waitUntil { map.markers.isNotEmpty() }
        // The stop map centres on stop 14272's coordinates at zoom 15 and shows one marker titled
        // with the stop id.
        assertEquals(listOf(42.2345, -8.7186, 15.0), camera(map))
        assertEquals("Parada 14272", map.markers.single().title)

        // Stop 99999 has no location entry, so a DDE_REMOTE toast is shown.
        val missing = launch(DetailMapsActivity::class.java, Intent(intent).putExtra("paradaID", "99999"))
        val unchanged = mapOf(missing)
        waitUntil { ShadowToast.showedToast(missing.getString(R.string.DDE_REMOTE)) }
        // The failed stop leaves the map at its initial camera (0, 0, zoom 2) with no markers.
        assertEquals(listOf(0.0, 0.0, 2.0), camera(unchanged))
        assertTrue(unchanged.markers.isEmpty())
    }

    @Test
    fun stopInfoErrorsRemoteWhenCancelledDbForBadEntries() {
        // Entry "1" is a plain string rather than an object, and entry "2" has no latitude.
        val file = File.createTempFile("paradas", ".json").apply { deleteOnExit(); writeText("""{"paradas_location": {"1": "Gran Vía", "2": {"n": "Sin lat", "lon": -8.7}}}""") }
        fun errorFor(id: String, data: String): Type? {
            // withFirebaseData hands back the block's result here, so the receiver is used after
            // the block ends.
            val receiver = withFirebaseData(data) {
                var r: ParadaInfoRTDBReceiver? = null
                ParadaInfoRTDBLoader(id) { r = it }
                waitUntil { r != null }
                r!!
            }
            return try { receiver.getParada(); null } catch (e: DataDownloadException) { e.type }
        }
        // A missing file gives remote; a malformed entry or one without a latitude gives db.
        assertEquals(listOf(Type.remote, Type.db, Type.db),
                listOf(errorFor("1", "stubs/missing.json"), errorFor("1", file.path), errorFor("2", file.path)))
    }

    @Test
    fun aboutOpensFromMainAndMapMenus() {
        val main = main()
        select(main, R.id.action_about)
        assertEquals(AboutActivity::class.java.name, opened(main)!!.component!!.className)
        val maps = launch(MapsActivity::class.java)
        select(maps, R.id.action_about)
        assertEquals(AboutActivity::class.java.name, opened(maps)!!.component!!.className)

        val about = launch(AboutActivity::class.java)
        // The about text is the first child of the layout's root view.
        val text = (about.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as TextView
        assertEquals(about.getString(R.string.about_text), text.text.toString())
    }

    /**
     * Turns on activity checking, then makes only the given URIs resolvable for ACTION_VIEW.
     */
    private fun handled(vararg uris: String) {
        shadowOf(app).checkActivities(true)
        uris.forEach { shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(it)), ResolveInfo()) }
    }

    @Test
    fun rateOpensTheMarketAndPrivacyThePolicy() {
        // Both the store URI and the privacy link resolve, so each action opens its own URI.
        handled(market, app.getString(R.string.politica_privacidad_enlace))
        val main = main()
        select(main, R.id.action_rate)
        assertEquals(market, started(main).dataString)
        select(main, R.id.action_privacy)
        assertEquals(app.getString(R.string.politica_privacidad_enlace), started(main).dataString)
    }

    @Test
    fun withNoAppRateFallsBackToWebAndPrivacyToasts() {
        handled(web)
        val main = main()
        select(main, R.id.action_rate)
        // With the store URI unresolvable, rate falls back to the web page.
        assertEquals(web, started(main).dataString)
        select(main, R.id.action_privacy)
        // The privacy link resolves to nothing, so no activity starts and not_available is
        // toasted.
        assertNull(started(main))
        assertEquals(main.getString(R.string.not_available), ShadowToast.getTextOfLatestToast())
    }

    /**
     * observeForever stores each list it receives in slot 0, so reads see the latest one.
     */
    private fun observed(f: FavoritoManager) = arrayOfNulls<List<String>>(1).also { ids -> f.getParadasIDList().observeForever { ids[0] = it } }

    @Test
    fun favouritesWorkAfterHistoryWasRecorded() {
        // A stop recorded in the history must not affect the favourites, nor be changed by them,
        // as the last check shows.
        offMain { ParadaHistoryManager(app).recordAccess("14272") }
        val favoritos = FavoritoManager(app)
        val ids = observed(favoritos)
        offMain { listOf("5800", "14264", "3310").forEach { favoritos.add(it) } }
        eventually(3) { ids[0]?.size }
        // updateParadaID sets the favourites' order to the given list.
        offMain { favoritos.updateParadaID(listOf("3310", "5800", "14264")) }
        eventually(listOf("3310", "5800", "14264")) { ids[0] }
        offMain { favoritos.delete("5800") }
        eventually(listOf("3310", "14264")) { ids[0] }
        assertEquals(listOf("14272"), offMain { ParadaHistoryManager(app).paradasIDList })
    }

    @Test
    fun reorderInsertsNewStopsAtTheirIndexReAddGoesLast() {
        val favoritos = FavoritoManager(app)
        val ids = observed(favoritos)
        offMain {
            listOf("5800", "14264").forEach { favoritos.add(it) }
            // 3310 is not yet a favourite; the reorder adds it at its place in the list, index 1.
            favoritos.updateParadaID(listOf("14264", "3310", "5800"))
        }
        eventually(listOf("14264", "3310", "5800")) { ids[0] }
        // Adding an existing favourite again moves it to the end: 14264 goes from first to last.
        offMain { favoritos.add("14264") }
        eventually(listOf("3310", "5800", "14264")) { ids[0] }
    }

    private fun linea(minutos: String, distancia: String = "0") = LineaBus().apply { setMinutos(minutos); setDistancia(distancia) }
    private fun distancias(vararg d: String) = d.map { linea("1", it).getDistanciaString(app) }
    private fun km(v: String) = app.getString(R.string.km_holder, v)

    @Test
    fun lineaBusShowsDistanceFixesNamesAndSortsByMinutes() {
        // Metres up to 999, then km rounded half up to one decimal.
        assertEquals(listOf(app.getString(R.string.meter_holder, "999"), km("1.0"), km("1.1"), km("1.5"), km("12.3"), ""),
                distancias("999", "1000", "1050", "1549", "12345", "-3"))
        val nombres = listOf("ESPAÃ‘A", "MATAMÃ\ufffd", "CASTRELOS Ã\ufffdNSUA", "Ã‰")
                .map { LineaBus().apply { setNombre(it) }.nombre }
        assertEquals(listOf("ESPAÑA", "MATAMÁ", "CASTRELOS ÍNSUA", "É"), nombres)
        // Minutes sort as numbers: 2, 9, 12. Sorting them as strings would put "12" first.
        assertEquals(listOf("2", "9", "12"), listOf("12", "2", "9").map { linea(it) }.sortedWith(LineaBusComparator()).map { it.minutos })
    }
}
