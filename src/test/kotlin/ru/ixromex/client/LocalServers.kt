/*
 * Starts loopback test servers that pass every request to one handler, and adds reply helpers that
 * send a status and body.
 */
package ru.ixromex.client

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** Local HTTP(S) servers for tests; HTTPS listens on 127.0.0.1:443 with the build's test certificate. */
object LocalServers {
    fun http(handler: (HttpExchange) -> Unit): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { createContext("/") { handler(it) }; start() }

    fun https(handler: (HttpExchange) -> Unit): HttpsServer {
        val keys = KeyStore.getInstance("PKCS12").apply {
            // The keystore path comes from the test.tls.keystore system property.
            File(System.getProperty("test.tls.keystore")).inputStream().use { load(it, "changeit".toCharArray()) }
        }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "changeit".toCharArray()) }
        val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        // Fixed port 443, so only one HTTPS server can run at a time and each must be stopped.
        return HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { handler(it) }
            start()
        }
    }

    fun HttpExchange.reply(status: Int, body: ByteArray) {
        // A length of -1 declares no body; otherwise the exact length is sent before writing.
        sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        responseBody.use { it.write(body) }
    }

    /**
     * Kotlin's toByteArray encodes as UTF-8.
     */
    fun HttpExchange.reply(status: Int, body: String) = reply(status, body.toByteArray())
}
