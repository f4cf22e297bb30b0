/*
 * Stand-in for the walks server at https://walkboard.example, which can't be had here: a small HTTPS
 * server (JDK HttpsServer, org.json) with the endpoints that the app's GroupApi, HcSync, UpdateCheck
 * and PhotoLoader call. State lives in memory (Walks.kt); the route and release files beside this one
 * (journey.json, latest.json) are served as they are.
 *
 * Alone:      main class walkboard.WalkServerKt, argument: port (443 by default)
 * In-process: val server = WalkServer.start(port); server.reset(); server.stop()
 * Settings:   -Dwalkboard.keystore (PKCS12, password changeit; default target/walkboard.p12),
 *             -Dwalkboard.data (the folder of the data files; default stubs/server)
 */
package walkboard

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.DateTimeException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONException
import org.json.JSONObject

class HttpError(val status: Int, message: String) : Exception(message)

class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

class Req(
    val method: String,
    path: String,
    val query: Map<String, String>,
    val bearer: String?,
    val type: String?,
    val body: ByteArray,
) {
    val segs = path.trim('/').split('/')

    fun json(): JSONObject = String(body, Charsets.UTF_8).let { if (it.isBlank()) JSONObject() else JSONObject(it) }

    fun id(i: Int): Int = segs[i].toIntOrNull() ?: throw HttpError(404, "Not found.")

    /** Whether this is [method] on a path of these segments; "*" matches any one segment. */
    fun at(method: String, vararg path: String) =
        this.method == method && segs.size == path.size && path.indices.all { path[it] == "*" || path[it] == segs[it] }
}

class WalkServer private constructor(port: Int) {
    val walks = Walks()
    private val pool: ExecutorService = Executors.newCachedThreadPool { Thread(it, "walkboard").apply { isDaemon = true } }
    private val http: HttpsServer = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        http.httpsConfigurator = HttpsConfigurator(tls())
        http.executor = pool
        http.createContext("/") { handle(it) }
        http.start()
    }

    val port: Int get() = http.address.port

    /** Clears every account, group, entry and duel; the community group is made anew. */
    fun reset() = synchronized(walks) { walks.reset() }

    fun stop() {
        http.stop(0)
        pool.shutdownNow()
    }

    private fun handle(x: HttpExchange) {
        val reply = try {
            val query = x.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val auth = x.requestHeaders.getFirst("Authorization")
            val req = Req(
                x.requestMethod, x.requestURI.path, query,
                auth?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim(),
                x.requestHeaders.getFirst("Content-Type"),
                x.requestBody.use { it.readBytes() },
            )
            if (req.at("GET", "journey.json")) file("journey.json")
            else if (req.at("GET", "downloads", "latest.json")) file("latest.json")
            else synchronized(walks) { walks.route(req) }
        } catch (e: HttpError) {
            error(e.status, e.message)
        } catch (e: JSONException) {
            error(400, "Bad request: ${e.message}")
        } catch (e: DateTimeException) {
            error(400, "Bad request: ${e.message}")
        } catch (e: Exception) {
            error(500, e.toString())
        }
        x.responseHeaders.add("Content-Type", reply.type)
        x.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        x.responseBody.use { it.write(reply.body) }
    }

    private fun error(status: Int, message: String?) =
        Reply(status, JSONObject().put("error", message ?: "Request failed").toString().toByteArray())

    /** A data file beside this source, from the folder in -Dwalkboard.data (default stubs/server). */
    private fun file(name: String): Reply {
        val f = File(System.getProperty("walkboard.data", "stubs/server"), name)
        if (!f.isFile) throw HttpError(404, "Not found.")
        return Reply(200, f.readBytes())
    }

    companion object {
        fun start(port: Int = 443): WalkServer = WalkServer(port)

        /** The key from the PKCS12 store in -Dwalkboard.keystore (password changeit, alias walkboard). */
        private fun tls(): SSLContext {
            val pass = "changeit".toCharArray()
            val store = KeyStore.getInstance("PKCS12")
            FileInputStream(System.getProperty("walkboard.keystore", "target/walkboard.p12")).use { store.load(it, pass) }
            // The JDK's own TLS, also when a test host has put another provider first.
            val keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(store, pass) }
            return SSLContext.getInstance("TLS", "SunJSSE").apply { init(keys.keyManagers, null, null) }
        }
    }
}

fun main(args: Array<String>) {
    val server = WalkServer.start(args.firstOrNull()?.toInt() ?: 443)
    println("walkboard: serving https://walkboard.example on port ${server.port}")
}
