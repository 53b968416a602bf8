package com.m.vigoenbus

import android.app.Activity
import android.os.Looper
import android.widget.ListAdapter
import android.widget.TextView
import com.android.volley.RequestQueue
import com.m.vigoenbus.connectivity.RealTimeDownloader
import com.m.vigoenbus.stubs.SampleData
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executors

/**
 * Runs the main looper, where Firebase answers, AsyncTask results and Volley responses arrive,
 * until actual() gives expected, then asserts it.
 */
fun <T> eventually(expected: T, actual: () -> T) {
    val end = System.currentTimeMillis() + 15000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (actual() == expected) return
        Thread.sleep(10)
    }
    assertEquals(expected, actual())
}

fun waitUntil(condition: () -> Boolean) = eventually(true, condition)

/** Points the Firebase stand-in at another export while block runs. */
fun <T> withFirebaseData(path: String, block: () -> T): T {
    System.setProperty(SampleData.PROPERTY, path)
    try { return block() } finally { System.clearProperty(SampleData.PROPERTY) }
}

/**
 * Cancels the real-time requests a test left running: the app's one Volley queue outlives the test,
 * and a late answer would reach a finished test's screen while the next one starts.
 */
fun cancelRealTimeRequests() {
    val queue = RealTimeDownloader::class.java.getDeclaredField("sharedQueue").apply { isAccessible = true }
    (queue.get(null) as RequestQueue?)?.cancelAll { true }
}

/** Clicks the action through the activity's real options menu. */
fun select(activity: Activity, id: Int) = shadowOf(activity).optionsMenu.performIdentifierAction(id, 0)

/** Runs Room's synchronous calls off the main thread, where Room allows them. */
fun <T> offMain(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

/** The main list's rows as the pairs (name, id text) they show. */
fun rows(adapter: ListAdapter): List<List<String>> = (0 until adapter.count).map { i ->
    val row = adapter.getView(i, null, null)
    listOf(android.R.id.text1, android.R.id.text2).map { row.findViewById<TextView>(it).text.toString() }
}
