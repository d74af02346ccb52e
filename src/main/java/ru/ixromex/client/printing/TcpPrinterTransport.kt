/*
 * Sends raw print bytes to a printer over plain TCP. probe and send each open a fresh socket,
 * using one timeout value for both connecting and reading, and probe closes it right away. send
 * rejects empty or oversized payloads before connecting and then writes the payload in chunks. Any
 * exception becomes Failed if nothing was written or Uncertain if part of the job already went
 * out.
 */
package ru.ixromex.client.printing

import java.net.InetSocketAddress
import java.net.Socket

class TcpPrinterTransport : PrinterTransport {
    override fun probe(endpoint: PrinterEndpoint, timeoutMs: Int): PrintTransfer =
        try {
            open(endpoint, timeoutMs).close()
            PrintTransfer.Delivered
        } catch (error: Exception) {
            PrintTransfer.Failed(error.message ?: "Нет связи с принтером")
        }

    override fun send(endpoint: PrinterEndpoint, payload: ByteArray, timeoutMs: Int): PrintTransfer {
        if (payload.isEmpty()) return PrintTransfer.Failed("Пустое задание печати")
        if (payload.size > MAX_PAYLOAD_BYTES) return PrintTransfer.Failed("Задание печати больше 2 МБ")
        // Declared outside try so the catch block can see how much was written.
        var written = 0
        return try {
            open(endpoint, timeoutMs).use { socket ->
                val output = socket.getOutputStream()
                while (written < payload.size) {
                    // A 20000-byte job goes out as 8192, 8192 and 3616 bytes.
                    val count = minOf(8192, payload.size - written)
                    output.write(payload, written, count)
                    written += count
                }
                output.flush()
            }
            PrintTransfer.Delivered
        } catch (error: Exception) {
            // Если часть данных уже ушла, результат печати неизвестен.
            val message = error.message ?: "Сбой передачи"
            // written counts bytes handed to the stream, not bytes the printer confirmed.
            if (written > 0) PrintTransfer.Uncertain(message) else PrintTransfer.Failed(message)
        }
    }

    private fun open(endpoint: PrinterEndpoint, timeoutMs: Int): Socket =
        Socket().also {
            it.tcpNoDelay = true
            // soTimeout limits reads only; socket writes are not bounded by it.
            it.soTimeout = timeoutMs
            it.connect(InetSocketAddress(endpoint.host, endpoint.port), timeoutMs)
        }

    private companion object {
        const val MAX_PAYLOAD_BYTES = 2_000_000
    }
}
