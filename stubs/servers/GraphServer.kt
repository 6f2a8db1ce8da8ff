// Replacement of the Microsoft Graph OneDrive API and the Microsoft identity platform's token endpoint, with only
// the calls the app makes: createUploadSession and the session's upload PUT (with its Content-Range), the content PUT, and the refresh of
// an access token (POST /token). Files are kept under root by their drive path.
package servers

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URLDecoder

class GraphServer(root: File) : StubServer(root) {
    /** Refresh tokens that the token endpoint accepts. */
    val refreshTokens = mutableSetOf<String>()

    /** Upload sessions not yet sent: session id to the file that its content goes to. */
    private val sessions = mutableMapOf<String, File>()

    val graphUrl get() = "$address/v1.0/"
    val tokenUrl get() = "$address/token"

    override fun handle(exchange: HttpExchange) {
        val path = URLDecoder.decode(exchange.requestURI.rawPath, "UTF-8")
        // drive/root:/<path>:/<action>, with or without me/ before it
        val item = Regex("^/v1\\.0/(?:me/)?drive/root:/(.+):/(content|createUploadSession)$").find(path)
        when {
            exchange.requestMethod == "POST" && path == "/token" -> refresh(exchange)
            exchange.requestMethod == "PUT" && path.startsWith("/upload/") -> {
                val body = exchange.input().readBytes()
                // Every session PUT names its bytes; the app sends the whole file in one, "bytes 0-<size-1>/<size>"
                if (exchange.requestHeaders.getFirst("Content-Range") != "bytes 0-${body.size - 1}/${body.size}")
                    return error(exchange, 400, "invalidRange")
                val file = synchronized(sessions) { sessions.remove(path.removePrefix("/upload/")) }
                    ?: return error(exchange, 404, "itemNotFound")
                file.parentFile.mkdirs()
                file.writeBytes(body)
                exchange.reply(201, describe(file))
            }
            item == null -> error(exchange, 404, "itemNotFound")
            !authorized(exchange) -> error(exchange, 401, "InvalidAuthenticationToken")
            exchange.requestMethod == "PUT" && item.groupValues[2] == "content" ->
                exchange.reply(201, describe(exchange.saveBody(File(root, item.groupValues[1]))))
            exchange.requestMethod == "POST" && item.groupValues[2] == "createUploadSession" -> {
                val id = synchronized(sessions) { sessions.size.toString().also { sessions[it] = File(root, item.groupValues[1]) } }
                exchange.reply(200, mapOf("uploadUrl" to "$address/upload/$id", "nextExpectedRanges" to listOf("0-")))
            }
            else -> error(exchange, 405, "invalidRequest")
        }
    }

    /** grant_type=refresh_token: a known refresh token gets a new access token. */
    private fun refresh(exchange: HttpExchange) {
        val form = parseForm(exchange.bodyText())
        val known = synchronized(this) { refreshTokens.contains(form["refresh_token"]) }
        if (form["grant_type"] != "refresh_token" || !known)
            return exchange.reply(400, mapOf("error" to "invalid_grant"))
        exchange.reply(200, mapOf("token_type" to "Bearer", "expires_in" to 3600, "access_token" to issue()))
    }

    private fun error(exchange: HttpExchange, code: Int, error: String) =
        exchange.reply(code, mapOf("error" to mapOf("code" to error, "message" to error)))

    private fun describe(file: File) = mapOf("id" to file.relativeTo(root).path, "name" to file.name, "size" to file.length())
}
