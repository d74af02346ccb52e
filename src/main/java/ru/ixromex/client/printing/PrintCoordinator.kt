/*
 * Runs printer checks and print jobs one at a time on a single background thread and reports
 * progress as text through onStatus. check and the print entry points validate the endpoint on the
 * caller's thread, then enqueue work whose transport outcome is mapped to a status message. As a
 * result, onStatus is called from both the caller's thread and the worker thread.
 */
package ru.ixromex.client.printing

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class PrintCoordinator(
    private val transport: PrinterTransport = TcpPrinterTransport(),
    private val onStatus: (String) -> Unit,
) {
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Counts jobs that are queued or running; enqueue bounds it by MAX_QUEUE.
     */
    private val waiting = AtomicInteger()

    fun check(endpoint: PrinterEndpoint?) {
        if (endpoint == null) {
            onStatus("Укажите адрес принтера")
            return
        }
        enqueue("Проверка $endpoint") {
            when (val result = transport.probe(endpoint)) {
                PrintTransfer.Delivered -> "Принтер доступен: $endpoint. Соединение открылось, этикетка не печаталась."
                is PrintTransfer.Failed -> "Нет связи с $endpoint: ${result.message}"
                is PrintTransfer.Uncertain -> "Результат неизвестен: ${result.message}"
            }
        }
    }

    fun print(endpoint: PrinterEndpoint?, request: PrintRequest) {
        when (request) {
            is PrintRequest.Unsupported -> onStatus(request.reason)
            is PrintRequest.Raw -> printBytes(endpoint, request.bytes)
        }
    }

    fun printTest(endpoint: PrinterEndpoint?) = printBytes(endpoint, PrintCommands.testLabel())

    fun shutdown() {
        executor.shutdownNow()
    }

    private fun printBytes(endpoint: PrinterEndpoint?, payload: ByteArray) {
        if (endpoint == null) {
            onStatus("Укажите адрес принтера")
            return
        }
        enqueue("Печать на $endpoint") {
            when (val result = transport.send(endpoint, payload)) {
                PrintTransfer.Delivered -> "Передано на $endpoint. Это передача в принтер, не подтверждение, что этикетка вышла."
                is PrintTransfer.Failed -> "Ошибка печати: ${result.message}"
                is PrintTransfer.Uncertain -> "Результат неизвестен: ${result.message}. Повтор не отправлен: этикетка могла напечататься."
            }
        }
    }

    private fun enqueue(queued: String, work: () -> String) {
        // Incrementing before the check reserves a slot atomically: with eight jobs pending, a
        // ninth call sees 9, rolls back and is refused.
        if (waiting.incrementAndGet() > MAX_QUEUE) {
            waiting.decrementAndGet()
            onStatus("Очередь печати заполнена")
            return
        }
        onStatus("В очереди: $queued")
        executor.execute {
            try {
                onStatus("Отправляется")
                onStatus(work())
            } finally {
                // The slot is released in finally, so a job or callback that throws still frees
                // it.
                waiting.decrementAndGet()
            }
        }
    }

    private companion object {
        const val MAX_QUEUE = 8
    }
}
