package ru.ixromex.client.update

import java.io.File
import java.io.IOException
import java.net.URISyntaxException

/**
 * Declares the HTTP primitives used by in-app update without coupling UI orchestration
 * to a specific transport implementation.
 */
abstract class AppUpdateTransport {
    /** GETs a small text payload (the manifest) with the given headers. */
    @Throws(IOException::class, URISyntaxException::class)
    abstract fun getText(
        url: String,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
        headers: Map<String, String>,
    ): AppUpdateTextResponse

    /**
     * Streams [url] to [dest], reporting [onProgress](downloadedBytes, totalBytes) and checking
     * [shouldAbort]. The default implementation does not support downloads and throws [IOException].
     */
    @Throws(IOException::class, URISyntaxException::class)
    open fun download(
        url: String,
        dest: File,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
        headers: Map<String, String>,
        onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit,
        shouldAbort: () -> Boolean,
    ): Int = throw IOException("Download is not supported")

    /**
     * Aborts any in-flight [download]; does nothing by default.
     */
    open fun cancel() {}
}
