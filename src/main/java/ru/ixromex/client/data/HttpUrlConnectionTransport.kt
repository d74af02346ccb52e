package ru.ixromex.client.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import ru.ixromex.client.protocol.HttpRequestContract

class HttpUrlConnectionTransport : WarehouseHttpTransport {
    @Throws(IOException::class)
    override fun execute(
        request: HttpRequestContract,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
    ): RawHttpResponse {
        val url = URL(request.url)
        val connection = url.openConnection() as HttpURLConnection
        // GET and HEAD carry no body; enabling output would turn a GET into a POST.
        val sendsBody = request.method != "GET" && request.method != "HEAD"
        return try {
            connection.apply {
                requestMethod = request.method
                connectTimeout = connectTimeoutMs
                readTimeout = readTimeoutMs
                doInput = true
                doOutput = sendsBody
                useCaches = false
                request.headers.forEach { (name, value) ->
                    setRequestProperty(name, value)
                }
            }
            if (sendsBody) {
                connection.outputStream.use { output ->
                    output.write(request.body.toByteArray(Charsets.UTF_8))
                }
            }
            // Read only after any body is fully sent; this blocks until the status line arrives or
            // the read timeout fires.
            val code = connection.responseCode
            // Non-2xx bodies come from errorStream, which may be null. The body is then empty
            // rather than an exception.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            RawHttpResponse(code, body)
        } finally {
            // Runs even when writing or reading throws; the IOException still reaches the caller.
            connection.disconnect()
        }
    }
}
