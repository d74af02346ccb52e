/*
 * Implements PikAdminHttpTransport over HttpURLConnection. Each call opens a connection to the
 * request URL, applies timeouts and headers, streams any body, and reads the reply text into a
 * PikAdminResponse. The connection is disconnected on every exit, including when an exception is
 * thrown.
 */
package ru.ixromex.client.data

import java.net.HttpURLConnection
import java.net.URI

class PikAdminUrlConnectionTransport : PikAdminHttpTransport {
    override fun execute(
        request: PikAdminRequest,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
    ): PikAdminResponse {
        val connection = URI(request.url).toURL().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = request.method
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            connection.doOutput = request.body.isNotEmpty()
            connection.useCaches = false
            if (request.body.isNotEmpty()) {
                // Fixing the length up front lets the body go out with a Content-Length header, so
                // it is not buffered or chunked.
                connection.setFixedLengthStreamingMode(request.body.size)
            }
            if (request.token.isNotBlank()) {
                connection.setRequestProperty("Authorization", "Bearer ${request.token}")
            }
            if (request.contentType.isNotBlank()) {
                connection.setRequestProperty("Content-Type", request.contentType)
            }
            connection.setRequestProperty("Accept", "application/json")
            if (request.body.isNotEmpty()) {
                connection.outputStream.use { output ->
                    output.write(request.body)
                }
            }

            val status = connection.responseCode
            // Replies outside 2xx are read from errorStream, which may be null. The safe calls
            // then give an empty body, so a 404 with no content becomes PikAdminResponse(404, "").
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            return PikAdminResponse(status, body)
        } finally {
            connection.disconnect()
        }
    }
}
