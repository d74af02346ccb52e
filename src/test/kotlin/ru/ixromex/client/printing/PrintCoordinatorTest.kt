/*
 * Sends a raw print request through PrintCoordinator and TcpPrinterTransport to a local
 * ServerSocket, then to a closed port, then to no address. It reads the status texts the
 * coordinator reports into a queue.
 */
package ru.ixromex.client.printing

import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PrintCoordinatorTest {
    private val statuses = LinkedBlockingQueue<String>()
    private val coordinator = PrintCoordinator(TcpPrinterTransport()) { statuses.put(it) }

    private fun finalStatus(prefix: String): String {
        while (true) {
            val status = statuses.poll(10, TimeUnit.SECONDS) ?: error("no status")
            // Skips the queued and sending statuses and asserts that the next one starts with the
            // prefix. It fails after 10 s without a status.
            if (!status.startsWith("В очереди") && status != "Отправляется") return status.also { assertTrue(it, it.startsWith(prefix)) }
        }
    }

    @Test
    fun deliversBytesToThePrinterAndReportsARefusedConnection() {
        val request = PrintCommands.parse("PrintFormattedTextTSPL;0K3RgtC40LrQtdGC0LrQsA==") as PrintRequest.Raw
        ServerSocket(0).use { printer ->
            var received = ByteArray(0)
            // Reads until the coordinator closes the connection; join waits up to 10 s for that
            // before the bytes are compared.
            val reader = thread { printer.accept().use { received = it.getInputStream().readBytes() } }
            coordinator.print(PrinterEndpoint("127.0.0.1", printer.localPort), request)
            finalStatus("Передано на 127.0.0.1")
            reader.join(10_000)
            assertArrayEquals("Этикетка".toByteArray(charset("windows-1251")), received)
        }
        // Binding and then closing a socket yields a port nobody listens on, so the connection is
        // refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        coordinator.print(PrinterEndpoint("127.0.0.1", closedPort), request)
        finalStatus("Ошибка печати")
        coordinator.check(PrinterEndpoint("127.0.0.1", closedPort))
        finalStatus("Нет связи с 127.0.0.1")
        coordinator.print(null, request)
        finalStatus("Укажите адрес принтера")
        coordinator.shutdown()
    }
}
