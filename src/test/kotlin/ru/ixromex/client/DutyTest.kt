/*
 * Checks the duty watch against a warehouse stub. The switch on the operations screen stores the
 * shift and starts DutyWatchService, and a boot broadcast restarts it only while a shift is
 * stored. Robolectric only records service starts, so the test builds the service from the
 * recorded intent and then waits on notifications and on the acks file the stub writes into out.
 */
package ru.ixromex.client

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import java.nio.file.Files
import java.nio.file.Path
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.ixromex.client.data.SharedPreferencesConnectionProfileStore
import ru.ixromex.client.data.SharedPreferencesTerminalSettingsStore
import ru.ixromex.client.data.TerminalProfile
import ru.ixromex.client.duty.DutyBootReceiver
import ru.ixromex.client.duty.DutyWatchService

@RunWith(RobolectricTestRunner::class)
class DutyTest {
    private val out: Path = Files.createTempDirectory("duty")
    private val warehouse = WarehouseStub.start(0, Path.of("stubs/warehouse"), out)
    private val context = RuntimeEnvironment.getApplication()
    private val settings = SharedPreferencesTerminalSettingsStore(context).apply {
        deviceTypeConfirmed = true
        scannerDeviceType = ru.ixromex.client.scanner.ScannerDeviceType.UROVO
    }

    init {
        SharedPreferencesConnectionProfileStore(context).save(TerminalProfile(name = "Склад", baseUrl = "http://127.0.0.1:${warehouse.address.port}"), select = true)
    }

    @After
    fun stop() = warehouse.stop(0)

    @Test
    fun theDutySwitchRunsTheWatchWhichAlertsAndAcknowledgesUntilSwitchedOff() {
        val app = AppDriver()
        app.activity.openOperations("77")
        app.waitFor("operations") { app.activity.screen == MainActivity.Screen.OPERATIONS }
        app.click("Дежурство")
        assertTrue(settings.dutyEnabled)
        assertEquals("77", settings.dutyEmployeeId)
        // Consumes the recorded start, so later reads see only new starts.
        val started = shadowOf(context).nextStartedService
        assertEquals(DutyWatchService::class.java.name, started.component!!.className)

        // Created and started by hand with the recorded intent; the foreground notification must
        // use id 1401.
        val service = Robolectric.buildService(DutyWatchService::class.java, started).create().startCommand(0, 1).get()
        assertEquals(1401, shadowOf(service).lastForegroundNotificationId)
        val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Waits for the alert of the notice the stub hands out.
        app.waitFor("notice") { notifications.allNotifications.any { shadowOf(it).contentTitle == "Пожарная тревога" } }
        // The acknowledgement reaches the stub as the notice id.
        app.waitFor("ack") { Files.exists(out.resolve("acks.txt")) && Files.readString(out.resolve("acks.txt")).trim() == "n-1" }

        // The second tap stops the service and clears the stored employee id.
        app.click("Дежурство")
        assertEquals(DutyWatchService::class.java.name, shadowOf(context).nextStoppedService.component!!.className)
        assertEquals("", settings.dutyEmployeeId)
    }

    @Test
    fun afterARebootTheWatchRestartsOnlyForAnEnabledShift() {
        settings.beginDutyShift("77", "")
        DutyBootReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(DutyWatchService::class.java.name, shadowOf(context).nextStartedService.component!!.className)

        settings.clearDutyShift()
        DutyBootReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        // With the shift cleared the receiver starts nothing; the earlier start was already
        // consumed above.
        assertNull(shadowOf(context).nextStartedService)
    }
}
