/*
 * Robolectric tests of what the app shows before login: the login screen, adding connection
 * profiles in settings, filling a profile from a connection QR, and the scanner device type check
 * at start. Each test starts the activity through a new AppDriver and reads the results back from
 * the activity's stores.
 */
package ru.ixromex.client

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.widget.EditText
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import ru.ixromex.client.data.SharedPreferencesTerminalSettingsStore
import ru.ixromex.client.scanner.ScannerDeviceType

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun loginScreenShowsItsPartsAndRefusesAnEmptyEmployeeId() {
        val app = AppDriver()
        // Closes any dialogs the start opened, so that the texts and clicks below reach the login
        // screen.
        app.dismissDialogs()
        val texts = app.texts()
        assertTrue(texts.containsAll(listOf("Вход сотрудника", "Войти", "Настройки", "КМ в CSV", "Дежурство", "Версия ${BuildConfig.VERSION_NAME}")))
        assertEquals(R.drawable.pik_sklad_logo, shadowOf((app.views().first { it is ImageView } as ImageView).drawable).createdFromResId)
        assertEquals(6, app.views().count { it is HomeIconView })
        app.click("Войти")
        assertEquals("Введите табельный номер", app.dialogMessage())
    }

    @Test
    fun settingsAddAProfileAndRefuseABlankUrlWithTheStoresMessage() {
        val app = AppDriver()
        app.dismissDialogs()
        app.click("Настройки")
        // Opens the add dialog, fills its EditTexts in screen order with the given values and
        // confirms. Because zip stops at the shorter list, any field without a value is left
        // untouched.
        fun addProfile(vararg values: String) {
            app.click("Добавить подключение")
            val dialog = app.dialog()!!
            app.views(dialog.window!!.decorView).filterIsInstance<EditText>().zip(values).forEach { (field, value) -> field.setText(value) }
            app.answer(AlertDialog.BUTTON_POSITIVE)
        }
        addProfile("Склад", "http://127.0.0.1:8080/base", "user", "pw")
        val saved = app.activity.profiles.profiles().single()
        assertEquals("http://127.0.0.1:8080/base", saved.baseUrl)
        assertEquals(saved.id, app.activity.profiles.selectedProfileId())
        assertTrue(app.texts().contains("✓ Склад — http://127.0.0.1:8080/base"))

        // A URL of a single space counts as blank. The dialog shows the store's message and the
        // profile count stays at one.
        addProfile("Пусто", " ", "", "")
        assertEquals("Server URL is required", app.dialogMessage())
        assertEquals(1, app.activity.profiles.profiles().size)
    }

    @Test
    fun aConnectionQrFromTheCameraFillsProfileTokenAndScannerType() {
        val app = AppDriver()
        app.dismissDialogs()
        app.click("Настройки")
        app.click("QR подключения")
        // Takes the scan activity the QR button started for a result and answers it as the camera
        // would, with the code in SCAN_RESULT. idle() then runs the queued result handling.
        val capture = shadowOf(app.activity).nextStartedActivityForResult
        // The code is the word connset followed by quoted key/value pairs. The Url value is
        // percent-encoded and, as the assertions below show, is stored decoded.
        val qr = "connset\"Url\":\"http%3A%2F%2F127.0.0.1%3A8080%2Fbase\"\"login\":\"kladov\"\"password\":\"pw\"\"adminToken\":\"admin-token\"\"deviceType\":\"Meferi\""
        shadowOf(app.activity).receiveResult(capture.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", qr))
        app.idle()
        val profile = app.activity.profiles.profiles().single()
        assertEquals("http://127.0.0.1:8080/base" to "kladov", profile.baseUrl to profile.login)
        assertEquals(profile.id, app.activity.profiles.selectedProfileId())
        assertEquals("admin-token", app.activity.settings.adminApiToken)
        assertEquals(ScannerDeviceType.MEFERI, app.activity.settings.scannerDeviceType)
        assertTrue(app.activity.settings.deviceTypeConfirmed)

        app.activity.onBarcode("just a barcode")
        assertEquals("Это не QR подключения", app.dialogMessage())
        assertEquals(1, app.activity.profiles.profiles().size)
    }

    @Test
    fun theDeviceTypeGateSavesADetectedTypeAndAsksWhenTheSavedOneDiffers() {
        // ShadowBuild sets the manufacturer and model that Robolectric reports, so the first start
        // detects UROVO and saves it as confirmed.
        ShadowBuild.setManufacturer("UROVO")
        ShadowBuild.setModel("DT40")
        val first = AppDriver()
        assertEquals(ScannerDeviceType.UROVO, first.activity.settings.scannerDeviceType)
        assertTrue(first.activity.settings.deviceTypeConfirmed)

        // A new store over the same application preferences saves a different, unconfirmed type
        // before the second start. That start then asks with the saved type's name, and the
        // positive answer switches to the detected UROVO.
        SharedPreferencesTerminalSettingsStore(RuntimeEnvironment.getApplication()).apply {
            scannerDeviceType = ScannerDeviceType.MEFERI
            deviceTypeConfirmed = false
        }
        val second = AppDriver()
        assertTrue(second.dialogMessage()!!.contains("MEFERI"))
        second.answer(AlertDialog.BUTTON_POSITIVE)
        assertEquals(ScannerDeviceType.UROVO, second.activity.settings.scannerDeviceType)
        assertTrue(second.activity.settings.deviceTypeConfirmed)
    }
}
