/*
 * Stand-in home site (not the real server): an HTTPS server on 127.0.0.1:443 for the hosts the app
 * calls (home.example, site.example and the asset hosts of Config.CACHE_HOSTS). stubs/hosts points
 * those names at this machine and stubs/home-site.p12 is its self-signed certificate, both set in
 * the test run's configuration.
 *
 * A GET for https://HOST/PATH serves the file HOST/PATH (PATH/index.html for a folder) from
 * target/home-site, where a test may put files, else from stubs/site. A file PATH.redirect answers
 * 302 to the address it holds, and a missing file answers 404. A POST is recorded in [posts] as
 * "PATH BODY" and answered 204.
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
    /** Key of the running server's [posts] in the system properties, which every Robolectric sandbox shares. */
    private const val KEY = "app.dorvonix.webview.stubs.HomeSite.posts"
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

    /** The POSTs received so far; starts the server if it is not running yet. */
    @Suppress("UNCHECKED_CAST")
    val posts: MutableList<String> get() = start()

    @Synchronized
    fun start(): MutableList<String> {
        (System.getProperties()[KEY] as? MutableList<String>)?.let { return it }
        val ks = KeyStore.getInstance("PKCS12")
        File(base, "stubs/home-site.p12").inputStream().use { ks.load(it, PASS) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASS) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val posts = Collections.synchronizedList(ArrayList<String>())
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "home-site").apply { isDaemon = true } }
        server.createContext("/") { ex -> ex.use { handle(it, posts) } }
        server.start()
        System.getProperties()[KEY] = posts
        return posts
    }

    private fun handle(ex: HttpExchange, posts: MutableList<String>) {
        val path = ex.requestURI.path
        if (ex.requestMethod == "POST") {
            posts.add(path + " " + ex.requestBody.readBytes().toString(Charsets.UTF_8))
            ex.sendResponseHeaders(204, -1)
            return
        }
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val name = host + (if (path.endsWith("/")) path + "index.html" else path)
        val file = roots.map { File(it, name) }.firstOrNull { it.isFile }
        val redirect = roots.map { File(it, "$name.redirect") }.firstOrNull { it.isFile }
        when {
            file != null -> {
                val body = file.readBytes()
                ex.responseHeaders.add("Content-Type", types[file.extension] ?: "application/octet-stream")
                ex.sendResponseHeaders(200, if (ex.requestMethod == "HEAD") -1 else body.size.toLong())
                if (ex.requestMethod != "HEAD") ex.responseBody.write(body)
            }
            redirect != null -> {
                ex.responseHeaders.add("Location", redirect.readText().trim())
                ex.sendResponseHeaders(302, -1)
            }
            else -> ex.sendResponseHeaders(404, -1)
        }
    }
}
