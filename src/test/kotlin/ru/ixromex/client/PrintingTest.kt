/*
 * Sends a form's print command from the app to a local ServerSocket that acts as the printer, and
 * checks the printer settings screen. The fields are set up in declaration order. First the
 * WarehouseStub server and the printer socket get free ports. Then the terminal settings store the
 * printer as a host:port string in the MAC field, and the init block saves and selects a profile
 * pointing at the server. Each test builds its AppDriver only after all of this, so the activity
 * starts with the printer and profile already in place.
 */
package ru.ixromex.client

import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.ixromex.client.data.SharedPreferencesConnectionProfileStore
import ru.ixromex.client.data.SharedPreferencesTerminalSettingsStore
import ru.ixromex.client.data.TerminalProfile

@RunWith(RobolectricTestRunner::class)
class PrintingTest {
    private val warehouse = WarehouseStub.start(0, Path.of("stubs/warehouse"), Files.createTempDirectory("print"))
    private val printer = ServerSocket(0)
    private val settings = SharedPreferencesTerminalSettingsStore(RuntimeEnvironment.getApplication()).apply {
        deviceTypeConfirmed = true
        scannerDeviceType = ru.ixromex.client.scanner.ScannerDeviceType.UROVO
        printerMac = "127.0.0.1:${printer.localPort}"
    }

    init {
        SharedPreferencesConnectionProfileStore(RuntimeEnvironment.getApplication())
            .save(TerminalProfile(name = "Склад", baseUrl = "http://127.0.0.1:${warehouse.address.port}"), select = true)
    }

    @After
    fun stop() {
        warehouse.stop(0)
        printer.close()
    }

    @Test
    fun aFormsPrintCommandReachesTheLegacyAddressedPrinterAsWindows1251() {
        val app = AppDriver()
        // The legacy MAC-field address was migrated at start.
        assertEquals("127.0.0.1" to printer.localPort, settings.printerHost to settings.printerPort)
        app.activity.openOperations("77")
        app.waitFor("operations") { app.activity.screen == MainActivity.Screen.OPERATIONS }
        app.click("Приёмка товара")
        app.waitFor("form") { app.activity.screen == MainActivity.Screen.FORM }
        var received = ByteArray(0)
        // The thread accepts one connection, and readBytes reads until the app closes it. So the
        // thread ends only after the whole label has arrived.
        val reader = thread { printer.accept().use { received = it.getInputStream().readBytes() } }
        app.click("Печать")
        app.waitFor("label") { !reader.isAlive }
        val label = "TEXT 20,20,\"3\",0,1,1,\"Приёмка товара\""
        assertTrue(String(received, charset("windows-1251")).contains(label))
        // Checks the raw bytes as well as the decoded text. Windows-1251 gives one byte per
        // character here, so some window of label.length bytes must equal the encoded label
        // exactly.
        assertTrue(received.toList().windowed(label.length).any { it == label.toByteArray(charset("windows-1251")).toList() })
    }

    @Test
    fun settingsCheckThePrinterAndRefuseAMacAddress() {
        val app = AppDriver()
        app.click("Настройки")
        app.click("Проверить")
        // The check succeeds even though nothing calls accept, because a listening ServerSocket
        // completes TCP connections into its backlog.
        app.waitFor("check") { app.texts().any { it.startsWith("Принтер доступен: 127.0.0.1:${printer.localPort}") } }

        val (host, port) = app.views().filterIsInstance<android.widget.EditText>().takeLast(2)
        host.setText("00:1A:2B:3C:4D:5E")
        port.setText("9100")
        app.click("Сохранить")
        assertTrue(app.dialogMessage()!!.contains("MAC"))
        // The refused save leaves the stored host unchanged.
        assertEquals("127.0.0.1", settings.printerHost)
    }
}
