/*
 * Defines how a printer endpoint is probed for reachability and sent a job, with each outcome
 * returned as a PrintTransfer and default timeouts given in milliseconds.
 */
package ru.ixromex.client.printing

interface PrinterTransport {
    fun probe(endpoint: PrinterEndpoint, timeoutMs: Int = CONNECT_TIMEOUT_MS): PrintTransfer

    fun send(endpoint: PrinterEndpoint, payload: ByteArray, timeoutMs: Int = WRITE_TIMEOUT_MS): PrintTransfer

    companion object {
        const val CONNECT_TIMEOUT_MS = 4_000
        const val WRITE_TIMEOUT_MS = 8_000
    }
}
