// Replacement of the Google Drive v3 REST API, with only the calls the app makes: files list (by name and mimeType),
// files create (a folder) and the resumable upload (POST upload/drive/v3/files, then PUT to its Location).
// Files and folders are kept under root; a file's id is its path below root ("root" is root itself).
package servers

import com.sun.net.httpserver.HttpExchange
import java.io.File

class GoogleDriveServer(root: File) : StubServer(root) {
    companion object {
        const val FOLDER = "application/vnd.google-apps.folder"
    }

    /** Resumable uploads not yet sent: upload id to the file that its content goes to. */
    private val uploads = mutableMapOf<String, File>()

    override fun handle(exchange: HttpExchange) {
        if (!authorized(exchange)) return exchange.reply(401, mapOf("error" to mapOf("code" to 401, "message" to "Invalid Credentials")))
        val path = exchange.requestURI.path
        val query = parseForm(exchange.requestURI.rawQuery)
        when {
            exchange.requestMethod == "GET" && path == "/drive/v3/files" -> {
                // q holds name = '...' and mimeType = '...' terms; a file matches when every one of them does
                val names = Regex("name\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'").findAll(query["q"].orEmpty())
                    .map { it.groupValues[1].replace("\\'", "'").replace("\\\\", "\\") }.toList()
                val types = Regex("mimeType\\s*=\\s*'([^']*)'").findAll(query["q"].orEmpty()).map { it.groupValues[1] }.toList()
                val files = root.walk().filter { it != root && names.all { n -> n == it.name } }.map { describe(it) }
                    .filter { f -> types.all { it == f["mimeType"] } }
                exchange.reply(200, mapOf("files" to files.toList()))
            }
            exchange.requestMethod == "POST" && path == "/drive/v3/files" -> {
                val metadata = exchange.bodyJson()
                val file = target(metadata)
                if (metadata["mimeType"] == FOLDER) file.mkdirs() else file.createNewFile()
                exchange.reply(200, describe(file))
            }
            exchange.requestMethod == "POST" && path == "/upload/drive/v3/files" && query["uploadType"] == "resumable" -> {
                val file = target(exchange.bodyJson())
                val id = synchronized(uploads) { uploads.size.toString().also { uploads[it] = file } }
                exchange.responseHeaders.set("Location", "$address/upload/drive/v3/files?uploadType=resumable&upload_id=$id")
                exchange.reply(200, "")
            }
            exchange.requestMethod == "PUT" && path == "/upload/drive/v3/files" -> {
                val file = synchronized(uploads) { uploads.remove(query["upload_id"]) }
                    ?: return exchange.reply(404, mapOf("error" to mapOf("code" to 404, "message" to "Upload not found")))
                exchange.reply(200, describe(exchange.saveBody(file)))
            }
            else -> exchange.reply(404, mapOf("error" to mapOf("code" to 404, "message" to "Not found")))
        }
    }

    /** The file that metadata with a name and a parent id names. */
    private fun target(metadata: Map<String, Any?>): File {
        val parent = (metadata["parents"] as? List<*>)?.firstOrNull()?.toString() ?: "root"
        return File(if (parent == "root") root else File(root, parent), metadata["name"].toString())
    }

    private fun describe(file: File) = mapOf(
        "id" to file.relativeTo(root).path,
        "name" to file.name,
        "mimeType" to if (file.isDirectory) FOLDER else "application/octet-stream",
        "trashed" to false
    )
}
