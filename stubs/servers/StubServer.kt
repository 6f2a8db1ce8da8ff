// Replacement servers (Google Drive, Microsoft Graph, Dropbox): shared parts. Each server keeps the files it is
// sent under its own folder on disk and answers from what that folder holds; it accepts only the tokens it knows
// and refuses an expired or unknown one with 401. Tests and runs start them on 127.0.0.1 and point the app's
// settings (GoogleDriveUrl, GraphUrl, OneDriveTokenUrl, DropboxHost) at them.
package servers

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.zip.GZIPInputStream

abstract class StubServer(val root: File) {
    /** Access tokens with their expiry times (milliseconds since the epoch). */
    val tokens = mutableMapOf<String, Long>()
    lateinit var server: HttpServer

    val port get() = server.address.port
    val address get() = "http://127.0.0.1:$port"

    fun start(server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)): StubServer {
        root.mkdirs()
        this.server = server
        server.createContext("/") { exchange ->
            try {
                exchange.use { handle(it) }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        server.start()
        return this
    }

    /** Adds a token, valid for an hour unless another lifetime is given, and returns it. */
    @Synchronized
    fun issue(token: String = UUID.randomUUID().toString(), lifetimeMs: Long = 3_600_000): String {
        tokens[token] = System.currentTimeMillis() + lifetimeMs
        return token
    }

    @Synchronized
    fun authorized(exchange: HttpExchange): Boolean {
        val token = exchange.requestHeaders.getFirst("Authorization")?.substringAfter(' ')
        return (tokens[token] ?: 0) > System.currentTimeMillis()
    }

    abstract fun handle(exchange: HttpExchange)
}

fun HttpExchange.reply(code: Int, body: Any?, contentType: String = "application/json") {
    val bytes = (body as? String ?: Gson().toJson(body)).toByteArray()
    responseHeaders.set("Content-Type", contentType)
    sendResponseHeaders(code, bytes.size.toLong())
    responseBody.write(bytes)
}

/** The request body, unpacked when the client sent it gzip-encoded. */
fun HttpExchange.input() =
    if (requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(requestBody) else requestBody

fun HttpExchange.bodyText() = input().readBytes().toString(Charsets.UTF_8)

@Suppress("UNCHECKED_CAST")
fun HttpExchange.bodyJson(): Map<String, Any?> = Gson().fromJson(bodyText(), Map::class.java) as Map<String, Any?>

/** Query string or form body into a map. */
fun parseForm(text: String?): Map<String, String> = text.orEmpty().split('&').filter { it.contains('=') }
    .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

/** Saves the request body to the file and returns the file. */
fun HttpExchange.saveBody(file: File): File {
    file.parentFile.mkdirs()
    file.outputStream().use { input().copyTo(it) }
    return file
}
