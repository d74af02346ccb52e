/*
 * Runs the login screen's update offer against an HTTPS server that serves a version document
 * built from versionCode and sha, and a 50,000-byte file. Both vars are read on each request, so a
 * test can change them before building AppDriver or between checks. The init block stores the
 * device type and lets the package manager grant install requests, so the flow can reach the
 * installer.
 */
package ru.ixromex.client

import android.app.AlertDialog
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.ixromex.client.LocalServers.reply
import ru.ixromex.client.data.SharedPreferencesTerminalSettingsStore
import ru.ixromex.client.update.AppUpdateClient

/** The update offer of the login screen against a local server reached as https://admin.example and https://updates.example. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    /**
     * Repeating bytes 0 to 6; sha starts as this file's real digest.
     */
    private val apk = ByteArray(50_000) { (it % 7).toByte() }
    private var versionCode = 80
    private var sha = AppUpdateClient.sha256Hex(apk)
    private val server = LocalServers.https { exchange ->
        when (exchange.requestURI.path) {
            "/download/version.json" -> exchange.reply(200, """{"versionCode": $versionCode, "versionName": "1.0.$versionCode", "apkUrl": "https://updates.example/download/app.apk", "sha256": "$sha"}""")
            "/download/app.apk" -> exchange.reply(200, apk)
            else -> exchange.reply(404, "")
        }
    }

    init {
        SharedPreferencesTerminalSettingsStore(RuntimeEnvironment.getApplication()).apply {
            deviceTypeConfirmed = true
            scannerDeviceType = ru.ixromex.client.scanner.ScannerDeviceType.UROVO
        }
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
    }

    @After
    fun stop() = server.stop(0)

    /**
     * The dialog names the server's version, 1.0.80 by default.
     */
    private fun offered(app: AppDriver) = app.waitFor("offer") { app.dialogMessage()?.contains("На сервере — 1.0.$versionCode") == true }

    @Test
    fun aNewerVersionIsOfferedDownloadedCheckedAndHandedToTheInstaller() {
        val app = AppDriver()
        offered(app)
        app.answer(AlertDialog.BUTTON_POSITIVE)
        // peek leaves the intent queued, so nextStartedActivity below still returns it.
        app.waitFor("installer") { shadowOf(app.activity).peekNextStartedActivity() != null }
        val install = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://ru.ixromex.client.update/updates/pik-sklad-update.apk", install.data.toString())
        // The file stays in the cache folder behind the content URI, with all 50,000 bytes.
        assertEquals(apk.size.toLong(), java.io.File(app.activity.cacheDir, "updates/pik-sklad-update.apk").length())
    }

    @Test
    fun aCorruptedFileIsRefusedAndAnOlderOrEqualVersionOffersNothing() {
        // A digest of 64 zeros does not match the file, so the download must be refused and no
        // installer started.
        sha = "0".repeat(64)
        val app = AppDriver()
        offered(app)
        app.answer(AlertDialog.BUTTON_POSITIVE)
        app.waitFor("refusal") { ShadowToast.getTextOfLatestToast() == "Файл обновления повреждён, попробуйте ещё раз" }
        assertNull(shadowOf(app.activity).nextStartedActivity)

        // Equal to the installed version code, so the next check offers nothing.
        versionCode = BuildConfig.VERSION_CODE
        app.dismissDialogs()
        app.views().first { it.contentDescription == "Проверить обновление" }.performClick()
        app.waitFor("up to date") { ShadowToast.getTextOfLatestToast() == "Установлена актуальная версия ${BuildConfig.VERSION_NAME}" }
        assertNull(app.dialog())
    }
}
