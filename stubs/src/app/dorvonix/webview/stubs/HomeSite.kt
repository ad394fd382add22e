/*
 * Stand-in home site (not the real server): an HTTPS server on 127.0.0.1:443 for the hosts the app
 * calls (home.example, site.example and the asset hosts of Config.CACHE_HOSTS). stubs/hosts points
 * those names at this machine and stubs/home-site.p12 is its self-signed certificate, both set in
 * the test run's configuration.
 *
 * A GET for https://HOST/PATH serves the file HOST/PATH (HOST/PATH/index.html for a folder) from
 * target/home-site, where a test may put files, else from stubs/site. A file PATH.redirect answers
 * 302 to the address it holds, and a missing file answers 404. A POST is answered 204. Every
 * request is recorded in [requests] as "METHOD HOST/PATH BODY".
 */
package app.dorvonix.webview.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Collections
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object HomeSite {
    /** Key of the running server's [requests] in the system properties, which every Robolectric sandbox shares. */
    private const val KEY = "app.dorvonix.webview.stubs.HomeSite.requests"
    private val PASS = "changeit".toCharArray()
    private val base = File(System.getProperty("user.dir"))
    /** Where tests put files that the site serves before those of stubs/site. */
    val overlay = File(base, "target/home-site")
    private val roots = listOf(overlay, File(base, "stubs/site"))
    private val types = mapOf(
        "html" to "text/html; charset=utf-8", "css" to "text/css", "js" to "application/javascript",
        "json" to "application/json", "txt" to "text/plain", "png" to "image/png",
        "woff2" to "font/woff2", "mpd" to "application/dash+xml",
    )

    /** Starts the server if it is not running yet; returns the requests it has received. */
    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun start(): MutableList<String> {
        (System.getProperties()[KEY] as? MutableList<String>)?.let { return it }
        val ks = KeyStore.getInstance("PKCS12")
        File(base, "stubs/home-site.p12").inputStream().use { ks.load(it, PASS) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASS) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val requests = Collections.synchronizedList(ArrayList<String>())
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "home-site").apply { isDaemon = true } }
        server.createContext("/") { ex -> ex.use { handle(it, requests) } }
        server.start()
        System.getProperties()[KEY] = requests
        return requests
    }

    private fun handle(ex: HttpExchange, requests: MutableList<String>) {
        val path = ex.requestURI.path
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        requests.add("${ex.requestMethod} $host$path " + ex.requestBody.readBytes().toString(Charsets.UTF_8))
        if (ex.requestMethod == "POST") {
            ex.sendResponseHeaders(204, -1)
            return
        }
        val name = host + path
        val file = roots.map { File(it, name).let { f -> if (f.isDirectory) File(f, "index.html") else f } }.firstOrNull { it.isFile }
        val redirect = roots.map { File(it, "$name.redirect") }.firstOrNull { it.isFile }
        when {
            file != null -> {
                val body = file.readBytes()
                ex.responseHeaders.add("Content-Type", types[file.extension] ?: "application/octet-stream")
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.write(body)
            }
            redirect != null -> {
                ex.responseHeaders.add("Location", redirect.readText().trim())
                ex.sendResponseHeaders(302, -1)
            }
            else -> ex.sendResponseHeaders(404, -1)
        }
    }
}
