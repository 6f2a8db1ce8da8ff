// Replacement of the Dropbox API v2 servers, with only the calls the app makes: files/upload, the OAuth token
// endpoint (a sign-in code or a refresh token for an access token) and token revoke; plus a plain stand-in of
// Dropbox's OAuth screen (1/connect), which signs the local test account in at once and redirects to the app.
// The Dropbox SDK builds only https://<host> addresses, so this server speaks HTTPS (port 443 by default) with
// the key of a keystore the caller gives; files are kept under root by their Dropbox path.
package servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class DropboxServer(root: File) : StubServer(root) {
    /** Sign-in codes and refresh tokens that the token endpoint accepts. */
    private val codes = mutableSetOf<String>()
    val refreshTokens = mutableSetOf<String>()

    fun startHttps(keystore: File, password: String, port: Int = 443): DropboxServer {
        val keys = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, password.toCharArray()) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password.toCharArray()) }.keyManagers
        val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        start(HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply { httpsConfigurator = HttpsConfigurator(ssl) })
        return this
    }

    override fun handle(exchange: HttpExchange) {
        when (exchange.requestURI.path) {
            "/1/connect" -> {
                val query = parseForm(exchange.requestURI.rawQuery)
                val code = UUID.randomUUID().toString()
                synchronized(this) { codes.add(code) }
                exchange.responseHeaders.set("Location",
                    "db-${query["k"]}://1/connect?oauth_token=oauth2code:&oauth_token_secret=$code&uid=1&state=" +
                    URLEncoder.encode(query["state"], "UTF-8").replace("+", "%20"))
                exchange.reply(302, "")
            }
            "/oauth2/token" -> token(exchange)
            "/2/auth/token/revoke" -> {
                synchronized(this) { tokens.remove(exchange.requestHeaders.getFirst("Authorization")?.substringAfter(' ')) }
                exchange.reply(200, "null")
            }
            "/2/files/upload" -> {
                if (!authorized(exchange)) return exchange.reply(401,
                    mapOf("error_summary" to "expired_access_token/", "error" to mapOf(".tag" to "expired_access_token")))
                val path = parseJson(exchange.requestHeaders.getFirst("Dropbox-API-Arg"))["path"].toString()
                val file = exchange.saveBody(File(root, path))
                val time = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
                    .format(Date(file.lastModified()))
                exchange.reply(200, mapOf(
                    ".tag" to "file", "name" to file.name, "id" to "id:${file.relativeTo(root).path}",
                    "client_modified" to time, "server_modified" to time, "rev" to "0123456789abcdef",
                    "size" to file.length(), "path_lower" to path.lowercase(), "path_display" to path
                ))
            }
            else -> exchange.reply(404, mapOf("error_summary" to "not_found/", "error" to mapOf(".tag" to "not_found")))
        }
    }

    /** grant_type=authorization_code (a code from 1/connect) or refresh_token. */
    private fun token(exchange: HttpExchange) {
        val form = parseForm(exchange.bodyText())
        val byCode = form["grant_type"] == "authorization_code"
        val known = synchronized(this) {
            if (byCode) codes.remove(form["code"]) else refreshTokens.contains(form["refresh_token"])
        }
        if (!known) return exchange.reply(400, mapOf("error" to "invalid_grant", "error_description" to "unknown code or token"))
        val answer = mutableMapOf<String, Any>(
            "access_token" to issue(), "token_type" to "bearer", "expires_in" to 14400,
            "scope" to form["scope"].orEmpty(), "uid" to "1", "account_id" to "dbid:test"
        )
        if (byCode) answer["refresh_token"] = UUID.randomUUID().toString().also { synchronized(this) { refreshTokens.add(it) } }
        exchange.reply(200, answer)
    }

    @Suppress("UNCHECKED_CAST")
    private fun parseJson(text: String?) = com.google.gson.Gson().fromJson(text, Map::class.java) as Map<String, Any?>
}
