package com.braverex.vidmedia

import android.os.Looper
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Runs the main looper until [done] holds, for work that comes back from a background thread. */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Runs the work already posted; results from other threads may arrive later, hence the
        // sleep.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // done() is checked before the deadline, so a result that lands just in time still counts.
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(20)
    }
}

/** A server on this machine's loopback that answers each path with the given body. */
fun serve(pages: Map<String, String>): HttpServer {
    // Port 0 lets the system pick a free port; url() reads it back.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { exchange ->
        val body = pages[exchange.requestURI.toString()]
        val bytes = (body ?: "not found").toByteArray()
        exchange.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
    server.start()
    return server
}

fun HttpServer.url(path: String) = "http://127.0.0.1:${address.port}$path"

/** Pulls to refresh as a user's swipe does: runs the listener the screen set. */
fun SwipeRefreshLayout.swipe() {
    // Set first, as a real swipe does, so the screen's listener is the one that must turn it off.
    isRefreshing = true
    // Calls the private listener field by reflection, since the layout has no public trigger.
    ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(this, "mListener").onRefresh()
}
