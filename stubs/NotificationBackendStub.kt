// Stand-in for the LormeFen notification backend, which can't be had here. It serves what
// LormefenNotificationWorker calls, from data files that its caller keeps in one folder:
// notifications.json ({"notifications": [...], "clearedAt": ms}), catalog.json ({"allSummary": [...]})
// and any other file (covers) by its path. Files are read on every request, so a caller can change them.
package com.lormefen.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Serves loopback HTTP once start is called; port 0 takes a free port that origin reports.
 * Notifications carry a 16-hex-digit SHA-256 ETag and answer 304 on a matching If-None-Match; any
 * snapshot path returns the current catalog, ignoring the version named in it.
 */
class NotificationBackendStub(private val dataDir: File, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val origin: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
    }

    fun start(): NotificationBackendStub = apply { server.start() }

    fun stop() = server.stop(0)

    private fun digest(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }.take(16)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when {
            path == "/api/user/notifications" -> {
                val body = File(dataDir, "notifications.json").readBytes()
                val etag = "\"${digest(body)}\""
                exchange.responseHeaders.add("ETag", etag)
                if (exchange.requestHeaders.getFirst("If-None-Match") == etag) send(exchange, 304, null)
                else send(exchange, 200, body)
            }
            path == "/api/catalog-feed/manifest" -> {
                val version = digest(File(dataDir, "catalog.json").readBytes())
                send(exchange, 200, JSONObject().put("version", version)
                    .put("snapshotUrl", "/api/catalog-feed/snapshot/$version.json").toString().toByteArray())
            }
            path.startsWith("/api/catalog-feed/snapshot/") -> {
                val bytes = File(dataDir, "catalog.json").readBytes()
                val snapshot = JSONObject(String(bytes)).put("version", digest(bytes))
                send(exchange, 200, snapshot.toString().toByteArray())
            }
            else -> {
                val file = File(dataDir, path.trimStart('/')).canonicalFile
                if (file.isFile && file.path.startsWith(dataDir.canonicalPath)) send(exchange, 200, file.readBytes())
                else send(exchange, 404, null)
            }
        }
    }

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray?) {
        exchange.sendResponseHeaders(status, if (body == null) -1 else body.size.toLong())
        body?.let { exchange.responseBody.write(it) }
    }
}
