/*
 * Performs one HTTP exchange with the given connect and read timeouts and returns the raw
 * response, or throws IOException.
 */
package ru.ixromex.client.data

import java.io.IOException

import ru.ixromex.client.protocol.HttpRequestContract

fun interface WarehouseHttpTransport {
    @Throws(IOException::class)
    fun execute(
        request: HttpRequestContract,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
    ): RawHttpResponse
}
