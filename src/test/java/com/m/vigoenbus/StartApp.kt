package com.m.vigoenbus

import android.widget.ListView
import com.m.vigoenbus.master.MainActivity
import com.m.vigoenbus.stubs.RealTimeServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start (README): launches MainActivity under Robolectric, the host here, with the stand-ins
 * of stubs/, and prints what the screen shows. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        RealTimeServer.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.parada_list)
        waitUntil { list.adapter.count > 0 }
        println("== ${activity.title} | ${activity.getString(R.string.paradas_tab)}")
        rows(list.adapter).forEach { println(it.joinToString("  ")) }
    }
}
