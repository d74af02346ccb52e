/*
 * Exercises the admin jobs end to end through AppDriver. A fresh admin stub on port 443 and a
 * warehouse stub start per test instance and are stopped after each test. The stored settings and
 * the selected connection profile are written during construction, before any test builds the
 * activity, and the stubs' uploads are read back from the out directory by kind.
 */
package ru.ixromex.client

import android.provider.Settings
import android.view.KeyEvent
import android.widget.EditText
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import ru.ixromex.client.data.DeviceLicense
import ru.ixromex.client.data.SharedPreferencesConnectionProfileStore
import ru.ixromex.client.data.SharedPreferencesTerminalSettingsStore
import ru.ixromex.client.data.TerminalProfile
import ru.ixromex.client.ui.KmCsv

/** The admin-server jobs through the activity against the admin stand-in, reached as https://admin.example. */
@RunWith(RobolectricTestRunner::class)
class AdminJobsTest {
    /**
     * Temporary directory handed to both stubs; uploads() lists the subfolder named by kind, and
     * listFiles gives null, read as empty, while that subfolder doesn't exist.
     */
    private val out: Path = Files.createTempDirectory("admin")
    private val admin = AdminStub.start(443, Path.of(System.getProperty("test.tls.keystore")), Path.of("stubs/admin"), out)
    /**
     * Port 0 takes a free port, which the profile below reads back.
     */
    private val warehouse = WarehouseStub.start(0, Path.of("stubs/warehouse"), out)
    private val context = RuntimeEnvironment.getApplication()
    private val settings = SharedPreferencesTerminalSettingsStore(context).apply {
        deviceTypeConfirmed = true
        scannerDeviceType = ru.ixromex.client.scanner.ScannerDeviceType.UROVO
        adminApiToken = "stand-admin-token"
    }

    init {
        SharedPreferencesConnectionProfileStore(context).save(TerminalProfile(name = "Склад", baseUrl = "http://127.0.0.1:${warehouse.address.port}"), select = true)
    }

    @After
    fun stop() {
        // The admin stub holds the fixed port 443, so it must be released before the next test
        // starts another.
        admin.stop(0)
        warehouse.stop(0)
    }

    private fun uploads(kind: String): List<File> = out.resolve(kind).toFile().listFiles()?.toList().orEmpty()

    @Test
    fun aRefusedCheckInKeepsTheCachedLicenceAndTheGateClosed() {
        // Cached as expired: the refused check-in must show the expiry message, keep that status
        // and leave the app on LOGIN.
        settings.licenseStatus = DeviceLicense.EXPIRED
        val app = AppDriver()
        (app.views().first { it is EditText } as EditText).setText("77")
        app.click("Войти")
        app.waitFor("gate") { app.dialogMessage() == DeviceLicense.EXPIRED_MESSAGE }
        assertEquals(DeviceLicense.EXPIRED, settings.licenseStatus)
        assertEquals(MainActivity.Screen.LOGIN, app.activity.screen)
    }

    @Test
    fun remoteSettingsAreFetchedWithTheAdminTokenAndAnUnknownDeviceIsTold() {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "terminal-9")
        val app = AppDriver()
        app.click("Настройки")
        app.click("Получить настройки с сервера")
        app.waitFor("none found") { app.dialogMessage() == "Для этого терминала настройки не найдены" }

        // A known device's answer reaches PikAdminClient, whose hidden field pattern can't read it: the failure is shown.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "unknown-robolectric-robolectric")
        // Clears the previous dialog so dialogMessage() reports only the one raised by the second
        // fetch.
        app.dismissDialogs()
        app.click("Получить настройки с сервера")
        app.waitFor("answer") { app.dialogMessage()?.startsWith("Не удалось получить настройки") == true }
        // The failed fetch adds no connection profile.
        assertEquals(1, app.activity.profiles.profiles().size)
    }

    @Test
    fun theScreenshotHotkeyUploadsAPng() {
        val app = AppDriver()
        app.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F3))
        // The F3 key-down alone starts the upload; the toast marks its end.
        app.waitFor("upload") { ShadowToast.getTextOfLatestToast() == "Скриншот отправлен" }
        val png = uploads("screenshots").single().readBytes()
        // The first four bytes of the PNG signature.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), png.copyOf(4))
    }

    @Test
    fun scannedCodesAreSentAsCsvAndAnEmptyListIsRefused() {
        val app = AppDriver()
        app.activity.openOperations("77")
        app.waitFor("operations") { app.activity.screen == MainActivity.Screen.OPERATIONS }
        app.click(KmCsv.MENU_NAME)
        app.click("Отправить")
        // No wait: an empty list is refused at once on the main thread.
        assertEquals("Нет кодов для отправки", app.dialogMessage())

        val mark = "0104600000000017215ABC\u001D93dGVz"
        app.activity.onBarcode(mark)
        app.activity.onBarcode(mark)
        assertTrue(app.texts().contains("0104600000000017215ABC ×2"))
        app.click("Отправить")
        app.waitFor("upload") { uploads("km-csv").isNotEmpty() && app.dialogMessage() != "Нет кодов для отправки" }
        assertEquals("\"$mark\"\n\"$mark\"\n", uploads("km-csv").single().readText())
    }
}
