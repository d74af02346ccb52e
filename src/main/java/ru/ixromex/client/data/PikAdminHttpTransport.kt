/*
 * Defines a single-method contract that sends one admin request with the given timeouts and
 * returns its status and body text, possibly throwing IOException or URISyntaxException.
 */
package ru.ixromex.client.data

import java.io.IOException
import java.net.URISyntaxException

fun interface PikAdminHttpTransport {
    @Throws(IOException::class, URISyntaxException::class)
    fun execute(
        request: PikAdminRequest,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
    ): PikAdminResponse
}
