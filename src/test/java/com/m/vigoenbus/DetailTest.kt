/*
 * Robolectric tests of the stop detail screen, its real-time and timetable tabs, the favourite
 * star, the per-line timetable screen and the timetable receiver's day and error handling.
 * Activities are built with the same intent extras the app passes. Data comes either from
 * RealTimeServer or from temporary JSON files handed to withFirebaseData. cancelRealTimeRequests
 * runs after every test.
 */
package com.m.vigoenbus

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.view.*
import android.widget.*
import com.android.volley.NetworkDispatcher
import com.google.android.gms.ads.AdView
import com.m.vigoenbus.Databases.FavoritosDatabase
import com.m.vigoenbus.Databases.FirebaseDatabase.*
import com.m.vigoenbus.connectivity.DataDownloadException
import com.m.vigoenbus.data_model.EstimacionTiempoReal
import com.m.vigoenbus.data_model.RespuestaTiempoReal
import com.m.vigoenbus.detail.*
import com.m.vigoenbus.detail.horarios.*
import com.m.vigoenbus.stubs.RealTimeServer
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class DetailTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The stop name sent as "parada_name"; it is expected back in the name view, the timetable
     * header and the shared text.
     */
    private val NAME = "Gran Vía, 12"
    /**
     * The row id read from both the group views and the child views of the timetable selection
     * list.
     */
    private val TEXT = android.R.id.text1

    /**
     * Returns the controller rather than the activity so that a test can destroy the screen later,
     * as the late-data check does.
     */
    private fun detailController(id: String) = Robolectric.buildActivity(ParadaDetailActivity::class.java,
            Intent(app, ParadaDetailActivity::class.java).putExtra("item_id", id).putExtra("parada_name", NAME)).setup()
    private fun detail(id: String) = detailController(id).get()

    /**
     * with(HorarioParadaActivity) puts the companion's extra keys in scope. day is a Horarios day
     * type, and 1 is Saturday, as the title check in lineTimetableRowsTitleAndShare shows.
     */
    private fun horario(day: Int) = with(HorarioParadaActivity) { Robolectric.buildActivity(HorarioParadaActivity::class.java,
            Intent(app, HorarioParadaActivity::class.java).putExtra(paradaIDLabel, "14272").putExtra(paradaNombreLabel, NAME)
            .putExtra(lineaLabel, "4A").putExtra(tipoDiaLabel, day)).setup().get() }

    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun tabs(a: Activity) = a.findViewById<TabLayout>(R.id.parada_detail_tablayout)
    /**
     * Runs the main looper's queued work; tab clicks and swipes are asserted only after this.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun shown(a: ParadaDetailActivity) = a.supportFragmentManager.findFragmentById(R.id.parada_detail_container)
    private fun texts(v: View, vararg ids: Int) = ids.map { v.findViewById<TextView>(it).text.toString() }

    /**
     * deltaX is toX - fromX: -290 for 300→10 and +290 for 10→300. Both events keep y at 10, so the
     * vertical move is 0 and only the horizontal one counts.
     */
    private fun swipe(v: View, fromX: Float, toX: Float) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10f, 0))
        // The UP event is stamped 50 ms after the DOWN and ends the gesture at toX.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, toX, 10f, 0))
        idle()
    }

    private fun withData(paradas: String, block: () -> Unit) {
        // Wraps the given JSON under a "paradas" key in a fresh temp file, which deleteOnExit
        // removes when the JVM exits.
        val file = File.createTempFile("firebase", ".json").apply { deleteOnExit(); writeText("""{"paradas": $paradas}""") }
        withFirebaseData(file.path, block)
    }

    /**
     * Returns one [hour, destination] pair per timetable row, in adapter order.
     */
    private fun hours(a: Activity): List<List<String>> {
        val l = a.findViewById<ListView>(R.id.horariosList)
        waitUntil { l.adapter != null }
        // getView is passed a null convertView, so each position gets a freshly built row.
        return (0 until l.adapter.count).map { texts(l.adapter.getView(it, null, l), R.id.horario_list_hora, R.id.horario_list_destino) }
    }

    /**
     * The loader hands its receiver to the callback; r stays null until then, so the !! on the
     * return is reached only after the callback has run.
     */
    private fun receiver(id: String): HorariosRTDBReceiver {
        var r: HorariosRTDBReceiver? = null
        HorariosRTDBLoader(id) { r = it }
        waitUntil { r != null }
        return r!!
    }

    /**
     * Returns null when getLineas(0) succeeds; otherwise it returns the DataDownloadException's
     * type for comparison.
     */
    private fun errorOf(id: String) = try { receiver(id).getLineas(0); null } catch (e: DataDownloadException) { e.type }

    @After
    fun dropRealTimeRequests() = cancelRealTimeRequests()

    @Test
    fun detailScreenTabsSwipesAndUp() {
        val a = detail("14272")
        assertEquals(a.getString(R.string.title_activity_detail) + " 14272", a.supportActionBar!!.title)
        assertEquals(NAME, a.findViewById<TextView>(R.id.parada_name).text.toString())
        assertTrue(a.findViewById<View>(R.id.DetailAdView) is AdView)
        val tabs = tabs(a)
        assertEquals(listOf(R.string.detail_parada_tab_realtime, R.string.detail_parada_tab_timetable).map { a.getString(it) },
                (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        // The detail screen opens on the real-time tab, so its fragment is the one shown first.
        assertTrue(shown(a) is ParadaDetailFragment)

        ((tabs.getChildAt(0) as ViewGroup).getChildAt(1)).performClick()
        idle()
        assertTrue(shown(a) is ParadaDetailFragmentHorarioSelect)
        val area = a.findViewById<View>(R.id.relativeLayout2)
        // A left swipe goes from the timetable back to the real-time tab, and tab 0 becomes
        // selected as well.
        swipe(area, 300f, 10f) // left
        assertTrue(shown(a) is ParadaDetailFragment)
        assertEquals(0, tabs.selectedTabPosition)
        swipe(area, 10f, 300f) // right
        assertTrue(shown(a) is ParadaDetailFragmentHorarioSelect)

        // The toolbar's up button, android.R.id.home, finishes the detail screen.
        a.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(a.isFinishing)
    }

    @Test
    fun realTimeListSyncAndWeb() {
        RealTimeServer.start()
        val a = detail("14272")
        val list = a.findViewById<ListView>(R.id.parada_realtime_list)
        // Rows are read only once the server's answer has filled the adapter; the "updated" toast
        // follows from that load.
        waitUntil { !list.adapter.isEmpty }
        assertEquals(a.getString(R.string.updated_timetable), toast())
        (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }.forEach { row ->
            val (line, dest, time) = texts(row, R.id.parada_id, R.id.parada_name, R.id.parada_time)
            // A line missing from this map gives null, which fails against any shown destination.
            // Only 4A→Bouzas and 15C→Samil pass.
            assertEquals(mapOf("4A" to "Bouzas", "15C" to "Samil")[line], dest)
            // The time column holds whole minutes, for example "3 min".
            assertTrue(time.matches(Regex("\\d+ min")))
            assertEquals(ContextCompat.getColor(a, R.color.secondary_text_default_material_light),
                    row.findViewById<TextView>(R.id.parada_time).currentTextColor)
        }
        // A scheduled row reused for a real-time estimate looks like a fresh real-time row.
        val adapter = list.adapter as ParadaRealTimeAdapter
        // Two estimates for the same line: row 0 is scheduled (rt false) and row 1 is real-time
        // (rt true).
        adapter.listData = listOf(false, true).map { EstimacionTiempoReal(JSONObject("""{"id":"4A","nombre":"B","rt":$it,"tstr":"3 min","restante":3}""")) }
        val colour = { row: View -> row.findViewById<TextView>(R.id.parada_time).currentTextColor }
        // The scheduled row 0 is passed back in as convertView for position 1. Its time colour
        // must match a row built from scratch for that real-time estimate.
        assertEquals(colour(adapter.getView(1, null, list)), colour(adapter.getView(1, adapter.getView(0, null, list), list)))

        // Every sync goes through the same Volley queue, so no dispatcher threads pile up.
        val dispatchers = { Thread.getAllStackTraces().keys.count { it is NetworkDispatcher } }
        val before = dispatchers()
        repeat(2) {
            // Clearing the last toast before each sync makes eventually wait for a new "updated"
            // toast rather than the old one.
            ShadowToast.reset()
            select(a, R.id.action_sync)
            eventually(a.getString(R.string.updated_timetable)) { toast() }
        }
        assertEquals(before, dispatchers())

        select(a, R.id.action_web)
        val web = shadowOf(a).nextStartedActivity
        // The web action opens ACTION_VIEW on the vista_web_url string filled in with the stop id.
        assertEquals(listOf(Intent.ACTION_VIEW, a.getString(R.string.vista_web_url, "14272")), listOf(web.action, web.dataString))
    }

    @Test
    fun responseParsingAndOtherStatusOrNoServer() {
        // "s" becomes status and each "h" entry becomes one estimate: id, nombre, rt→realTime,
        // tstr→timeString, restante.
        val r = RespuestaTiempoReal(JSONObject("""{"s":2,"h":[{"id":"4A","nombre":"B","rt":true,"tstr":"3 min","restante":3}]}"""))
        assertEquals(listOf(2, "4A", "B", true, "3 min", 3), r.horarios.single().run { listOf(r.status, id, nombre, realTime, timeString, restante) })

        RealTimeServer.start()
        detail("9999") // unknown to the server: s 1
        // An unknown stop and an unreachable server (below) both end in the same
        // loading_alternative toast.
        eventually(app.getString(R.string.loading_alternative)) { toast() }
        val url = System.getProperty(RealTimeServer.PROPERTY)
        // ServerSocket(0) binds a free port and use closes it again, so the URL points at a port
        // with nothing listening.
        System.setProperty(RealTimeServer.PROPERTY, "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/") // closed
        try {
            ShadowToast.reset()
            detail("14272")
            eventually(app.getString(R.string.loading_alternative)) { toast() }
        } finally {
            // The finally block restores the real server URL even when the assertion fails, so
            // later requests in the run reach the server.
            System.setProperty(RealTimeServer.PROPERTY, url)
        }
    }

    @Test
    fun webWithNoAppToastsNoConnectionOrNoInternet() {
        // With checkActivities on, starting an intent that no activity resolves throws. The web
        // action then shows no_connection.
        shadowOf(app).checkActivities(true)
        val a = detail("14272")
        select(a, R.id.action_web)
        assertEquals(a.getString(R.string.no_connection), toast())
        // With no active network, the same action shows no_internet instead.
        shadowOf(a.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        select(a, R.id.action_web)
        assertEquals(a.getString(R.string.no_internet), toast())
    }

    @Test
    fun starShowsAndTogglesTheFavourite() {
        // Seeds the favourite before the screen exists and closes the helper, so the star starts
        // checked.
        FavoritosDatabase(app).apply { addFavorito("14272", app); close() }
        val a = detail("14272")
        val star = shadowOf(a).optionsMenu.findItem(R.id.action_fav)
        // Each round checks that the star and the database agree, then toggles: true, false, then
        // true again.
        for (fav in listOf(true, false, true)) {
            assertEquals(listOf(fav, fav), listOf(star.isChecked, FavoritosDatabase(app).checkFavorito("14272")))
            select(a, R.id.action_fav)
        }
    }

    @Test
    fun timetableTabDaysLinesAndTap() {
        val a = detail("14272")
        tabs(a).getTabAt(1)!!.select()
        idle()
        val list = a.findViewById<ExpandableListView>(R.id.horariosSelectionList)
        waitUntil { list.expandableListAdapter != null }
        val adapter = list.expandableListAdapter
        assertEquals(listOf(R.string.tipodia_laborable, R.string.tipodia_sabado, R.string.tipodia_domingo).map { a.getString(it) to listOf("4A", "15C") },
                (0 until adapter.groupCount).map { g -> texts(adapter.getGroupView(g, false, null, list), TEXT)[0] to
                        (0 until adapter.getChildrenCount(g)).map { texts(adapter.getChildView(g, it, false, null, list), TEXT)[0] } })

        list.expandGroup(1)
        // With group 0 collapsed and group 1 expanded, the flat positions are 0 weekday, 1
        // Saturday, 2 4A and 3 15C. Position 3 is therefore Saturday's 15C.
        list.performItemClick(list.adapter.getView(3, null, list), 3, 0) // Saturday, 15C
        val open = shadowOf(a).nextStartedActivity
        assertEquals(HorarioParadaActivity::class.java.name, open.component!!.className)
        assertEquals(listOf("14272", NAME, "15C", 1), listOf("id", "nombre", "linea").map { open.getStringExtra(it) } + open.getIntExtra("day", -1))

        // Stop 3310 has no lines, so selecting its timetable tab toasts HorarioExceptionNOLINEAS.
        tabs(detail("3310")).getTabAt(1)!!.select()
        eventually(a.getString(R.string.HorarioExceptionNOLINEAS)) { toast() }
    }

    @Test
    fun timetableSkipsDaysWithoutLinesAndLateDataIsDropped() {
        // Stop 1 has timetable data under "S01" only, with one line "b".
        withData("""{"1": {"h": "{\"S01\":{\"b\":[]}}"}}""") {
            val controller = detailController("1")
            val a = controller.get()
            tabs(a).getTabAt(1)!!.select()
            idle()
            val list = a.findViewById<ExpandableListView>(R.id.horariosSelectionList)
            waitUntil { list.expandableListAdapter != null }
            // Days without lines are skipped, so the only group is Saturday.
            assertEquals(listOf(a.getString(R.string.tipodia_sabado)), texts(list.expandableListAdapter.getGroupView(0, false, null, list), TEXT))
            list.expandGroup(0)
            list.performItemClick(list.adapter.getView(1, null, list), 1, 0)
            // Position 1 is the first child of group 0, yet the day extra is 1 (Saturday), not the
            // group index 0.
            assertEquals(1, shadowOf(a).nextStartedActivity.getIntExtra("day", -1))

            // Lineless data reaching the timetable after its screen has gone shows nothing.
            val fragment = shown(a) as ParadaDetailFragmentHorarioSelect
            // The screen is destroyed first; loadList is then fed a receiver whose "{}" data has
            // no lines.
            controller.destroy()
            ShadowToast.reset()
            withData("""{"1": {"h": "{}"}}""") { fragment.loadList(receiver("1")) }
            assertNull(toast())
        }
    }

    @Test
    fun receiverDayTypesAndErrors() {
        // Stop 1 has one line per day key, stop 2 has "h" as a number, and stop 3 has "h" as
        // unparseable text.
        withData("""{"1": {"h": "{\"F01\":{\"c\":[]},\"S01\":{\"b\":[]},\"L01\":{\"a\":[]}}"}, "2": {"h": 5}, "3": {"h": "{x"}}""") {
            val r = receiver("1")
            // Day 0 reads L01, 1 reads S01 and 2 reads F01, matching Horarios' weekday, Saturday
            // and Sunday constants. Day 3 has no key and gives null.
            assertEquals(listOf(listOf("a"), listOf("b"), listOf("c"), null), (0..3).map { r.getLineas(it) })
            assertEquals(DataDownloadException.Type.db, errorOf("2"))
            assertEquals(DataDownloadException.Type.unkown, errorOf("3"))
        }
        // A file that is not JSON at all yields the remote type rather than the db or unkown types
        // above.
        withData("{") { assertEquals(DataDownloadException.Type.remote, errorOf("1")) } // unreadable: cancelled
    }

    @Test
    fun lineTimetableRowsTitleAndShare() {
        val a = horario(1)
        assertEquals(listOf("07:50", "Bouzas"), hours(a)[0])
        assertEquals(a.getString(R.string.horario_activity_title, "4A"), a.supportActionBar!!.title)
        assertEquals("$NAME (${a.getString(R.string.tipodia_sabado)})", a.findViewById<TextView>(R.id.textViewParada).text.toString())

        select(a, R.id.action_share)
        val sent = shadowOf(a).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_SEND, "text/plain"), listOf(sent.action, sent.type))
        // Hours 7 to 22 in steps of 3 give six "HH:50 -> Bouzas" lines; "%02d" pads 7 to "07".
        val entries = listOf(7, 10, 13, 16, 19, 22).joinToString("\n") { "%02d:50 -> Bouzas".format(it) }
        // Template arguments in order: line, stop id, stop name, day name, entries, store link.
        assertEquals(a.getString(R.string.share_timetable_template, "4A", "14272", NAME, a.getString(R.string.tipodia_sabado),
                entries, a.getString(R.string.playstore_link)), sent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun rowWithoutArrowBadDataAndNothingToShare() {
        withData("""{"14272": {"h": "{\"L01\":{\"4A\":[\"08:00\"]}}"}}""") {
            // A bare time string with no destination gives a row with an empty destination.
            assertEquals(listOf(listOf("08:00", "")), hours(horario(0)))
        }
        withData("""{"14272": {"h": "{oops"}}""") {
            val bad = horario(0)
            // Unparseable timetable text toasts data_parsing_error, leaving nothing loaded, so
            // sharing toasts horario_not_loaded.
            eventually(bad.getString(R.string.data_parsing_error)) { toast() }
            select(bad, R.id.action_share)
            assertEquals(bad.getString(R.string.horario_not_loaded), toast())
        }
    }
}
