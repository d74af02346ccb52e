/*
 * Fetches update metadata as text and streams the update file to disk over HttpURLConnection, each
 * call opening its own connection and disconnecting it when done. download publishes its
 * connection in active so that cancel, called from another thread, can break it off; getText is
 * never registered there.
 */
package ru.ixromex.client.update

import java.io.File
import java.net.HttpURLConnection
import java.net.URI

/**
 * The default AppUpdateTransport, over HttpURLConnection.
 */
class HttpAppUpdateTransport : AppUpdateTransport() {
    /**
     * Volatile so the cancelling thread sees the connection set by the downloading thread.
     */
    @Volatile private var active: HttpURLConnection? = null

    override fun getText(
        url: String,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
        headers: Map<String, String>,
    ): AppUpdateTextResponse {
        val connection = open(url, connectTimeoutMs, readTimeoutMs, headers)
        try {
            val status = connection.responseCode
            // errorStream can be null, which yields an empty body.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            return AppUpdateTextResponse(status, stream?.bufferedReader()?.use { it.readText() }.orEmpty())
        } finally {
            connection.disconnect()
        }
    }

    override fun download(
        url: String,
        dest: File,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
        headers: Map<String, String>,
        onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit,
        shouldAbort: () -> Boolean,
    ): Int {
        val connection = open(url, connectTimeoutMs, readTimeoutMs, headers)
        active = connection
        try {
            val status = connection.responseCode
            // Only 200 streams; any other status, even another 2xx, is returned and dest is left
            // untouched.
            if (status != 200) return status
            // This is -1 when the server sends no length, and onProgress then gets -1 as total.
            val total = connection.contentLengthLong
            var copied = 0L
            connection.inputStream.use { input ->
                dest.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    // An abort stops copying yet still returns 200, so a 200 alone does not mean
                    // dest holds the whole file.
                    while (!shouldAbort()) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        copied += read
                        onProgress(copied, total)
                    }
                }
            }
            return status
        } finally {
            active = null
            connection.disconnect()
        }
    }

    override fun cancel() {
        active?.disconnect()
    }

    private fun open(url: String, connectTimeoutMs: Int, readTimeoutMs: Int, headers: Map<String, String>): HttpURLConnection =
        (URI(url).toURL().openConnection() as HttpURLConnection).apply {
            connectTimeout = connectTimeoutMs
            readTimeout = readTimeoutMs
            useCaches = false
            headers.forEach { (name, value) -> setRequestProperty(name, value) }
        }
}
