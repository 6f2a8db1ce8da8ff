// Replacement for the "our apps" list server (GET /GetOurApps), which is not had here: a small HTTP server on the
// JDK's com.sun.net.httpserver that answers with the JSON array of app objects it holds (the shape
// OurAppsActivity.ApplicationObject reads), or with an HTTP error while failWith is set. Tests start it on
// 127.0.0.1 (port 0 picks a free one) and point the OurAppsUrl setting at url.
package servers

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class OurAppsServer(@Volatile var appsJson: String = "[]", port: Int = 0) {

    /** When not 0, every request is answered with this HTTP status and no list. */
    @Volatile
    var failWith = 0

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String
        get() = "http://127.0.0.1:${server.address.port}/GetOurApps"

    init {
        server.createContext("/GetOurApps") { exchange ->
            val status = if (exchange.requestMethod != "GET") 405 else if (failWith != 0) failWith else 200
            val body = (if (status == 200) appsJson else "{\"error\":$status}").toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
