/*
 * Keeps a foreground service alive while a duty shift is on and polls a warehouse service for
 * notices on a timer. A main-thread Handler fires the wakeup runnable, which hands one cycle to
 * the single-thread executor. That cycle runs DutyCycle with poll and ack, saves the inbox state
 * to settings and reposts wakeup after the delay the cycle returned. The running flag is shared by
 * the main and worker threads and stops the loop, while started limits restore, lock acquisition
 * and the first post to once per service instance.
 */
package ru.ixromex.client.duty

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import ru.ixromex.client.data.DeviceIdentity
import ru.ixromex.client.data.ServiceCallResult
import ru.ixromex.client.data.SharedPreferencesConnectionProfileStore
import ru.ixromex.client.data.SharedPreferencesTerminalSettingsStore
import ru.ixromex.client.data.WarehouseServiceClient
import ru.ixromex.client.protocol.ConnectionProfile

/**
 * The duty engine: a foreground service that polls `GetNotifications` on its
 * own single worker thread, acknowledges received notices and raises the alarm
 * for each new one. The engine starts once per process, guarded by a flag here.
 */
class DutyWatchService : Service() {

    private val settings by lazy { SharedPreferencesTerminalSettingsStore(this) }
    private val profiles by lazy { SharedPreferencesConnectionProfileStore(this) }
    private val notifier by lazy { DutyNotifier(this) }
    private val inbox = DutyInbox()
    /**
     * Connect and read timeouts, in milliseconds, bound how long a hung call can occupy the single
     * worker thread.
     */
    private val client = WarehouseServiceClient(connectTimeoutMs = 8000, readTimeoutMs = 12000)
    /**
     * One thread runs every cycle, so poll, ack and the inbox updates made by cycles never
     * overlap.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    private val started = AtomicBoolean(false)
    /**
     * Poll and ack are passed as function references, so DutyCycle reaches the network only
     * through them; the trailing lambda shows and logs each notice DutyCycle hands to it.
     */
    private val cycle = DutyCycle(inbox, ::poll, ::ack) {
        notifier.alert(it)
        Log.i(TAG, "duty notice ${it.id}")
    }
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    /**
     * Volatile because onDestroy clears it on the main thread while the worker reads and clears it
     * in cycleOnce.
     */
    @Volatile private var running = false

    override fun onBind(intent: Intent?): IBinder? = null

    // onStartCommand may be delivered more than once; the engine starts only once.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Promoted on every delivery, before the shift check, so the foreground notification is
        // posted even when the service stops right away.
        promote()
        if (!shiftOn()) {
            stopSelf()
            return START_NOT_STICKY
        }
        // compareAndSet lets only the first delivery restore the inbox, take the locks and post;
        // later deliveries just return START_STICKY.
        if (started.compareAndSet(false, true)) {
            running = true
            // Restore the pending acknowledgements and seen ids persisted earlier.
            inbox.restore(settings.dutyPendingAck, settings.dutySeenIds)
            acquireLocks()
            // The first cycle is posted rather than run here, so onStartCommand does no network
            // work on the main thread.
            handler.post(wakeup)
        }
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        handler.removeCallbacks(wakeup)
        // shutdownNow interrupts a running cycle; a wakeup still in flight then gets
        // RejectedExecutionException, which the runnable catches.
        io.shutdownNow()
        releaseLocks()
        super.onDestroy()
    }

    private val wakeup = Runnable {
        try {
            io.execute { cycleOnce() }
        } catch (e: RejectedExecutionException) {
            // Shutdown raced the handler — the engine is stopping anyway.
        }
    }

    private fun cycleOnce() {
        if (!running) return
        if (!shiftOn()) {
            // The duty was switched off or the employee cleared.
            running = false
            stopSelf()
            return
        }
        // cycle.run() yields the milliseconds until the next wakeup; on an exception, inbox.fail()
        // records the failure and supplies the delay instead.
        val delay = try {
            cycle.run()
        } catch (error: Exception) {
            // Anything escaping the cycle counts as a failed poll, so polling goes on.
            Log.w(TAG, "duty cycle failed", error)
            inbox.fail()
        }
        // Persist the outbox after every cycle so an acknowledgement never
        // depends on the process surviving the next sleep.
        settings.dutyPendingAck = inbox.pendingEncoded()
        settings.dutySeenIds = inbox.seenEncoded()
        val streak = inbox.failures
        // Warns only at the first and third consecutive failure: streaks 1 and 3 log, while 2, 4
        // and later stay quiet, so a long outage does not flood the log.
        if (streak == 1 || streak == 3) Log.w(TAG, "duty poll failing, streak=$streak")
        // Checked again so that a stop during the cycle does not reschedule after onDestroy has
        // already removed pending callbacks.
        if (running) handler.postDelayed(wakeup, delay)
    }

    /**
     * A missing profile or blank employee returns NetworkFailure without sending a request, so it
     * takes the same path as a failed call.
     */
    private fun poll(): ServiceCallResult {
        val connection = connection() ?: return ServiceCallResult.NetworkFailure("нет подключения")
        val employee = settings.dutyEmployeeId
        if (employee.isBlank()) return ServiceCallResult.NetworkFailure("нет сотрудника")
        return client.call(connection, employee, "GetNotifications", data = deviceId())
    }

    private fun ack(ids: List<String>): ServiceCallResult {
        val connection = connection() ?: return ServiceCallResult.NetworkFailure("нет подключения")
        val employee = settings.dutyEmployeeId
        if (employee.isBlank()) return ServiceCallResult.NetworkFailure("нет сотрудника")
        return client.call(connection, employee, "AckNotifications", data = DutyProtocol.ackData(ids))
    }

    /**
     * The duty-specific profile id wins and falls back to the store's selected profile when blank.
     * Returns null if no known profile matches or its base URL is blank; the returns inside run
     * exit connection() itself.
     */
    private fun connection(): ConnectionProfile? =
        run {
            val known = profiles.profiles()
            val selected = settings.dutyProfileId.takeUnless { it.isBlank() }
                ?: profiles.selectedProfileId()
            val profile = known.firstOrNull { it.id == selected } ?: return null
            if (profile.baseUrl.isBlank()) return null
            profile.toConnectionProfile()
        }

    /**
     * Builds the GetNotifications payload from ANDROID_ID plus manufacturer and model,
     * substituting empty strings when the Build fields are null.
     */
    private fun deviceId(): String {
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        return DeviceIdentity.from(androidId, Build.MANUFACTURER ?: "", Build.MODEL ?: "")
    }

    /**
     * Needs both the enable switch and a non-blank employee id; clearing either ends the service
     * at its next cycle.
     */
    private fun shiftOn(): Boolean =
        settings.dutyEnabled && settings.dutyEmployeeId.isNotBlank()

    private fun promote() {
        val notification = notifier.ongoing()
        // From API 34 the foreground service type is passed explicitly as data sync; both branches
        // post the ongoing notification under id 1401.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                1401,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            startForeground(1401, notification)
        }
    }

    /**
     * Each lock is taken in its own try, so a failure with one does not prevent the other; a
     * missing WifiManager returns without a Wi-Fi lock.
     */
    private fun acquireLocks() {
        try {
            val power = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pik:duty").apply {
                // Not reference counted: the single release in onDestroy frees it.
                setReferenceCounted(false)
                acquire()
            }
        } catch (error: RuntimeException) {
            Log.w(TAG, "wake lock", error)
        }
        try {
            @Suppress("DEPRECATION")
            val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE)
                as? WifiManager
                ?: return
            @Suppress("DEPRECATION")
            wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "pik:duty-wifi")
                .apply {
                    setReferenceCounted(false)
                    acquire()
                }
        } catch (error: RuntimeException) {
            Log.w(TAG, "wifi lock", error)
        }
    }

    /**
     * Releases only held locks, then drops both references so a later acquire starts fresh.
     */
    private fun releaseLocks() {
        try {
            if (wakeLock?.isHeld == true) wakeLock?.release()
        } catch (e: RuntimeException) {
            // A lock that already lapsed is not worth crashing shutdown over.
        }
        try {
            if (wifiLock?.isHeld == true) wifiLock?.release()
        } catch (e: RuntimeException) {
        }
        wakeLock = null
        wifiLock = null
    }

    companion object {
        private const val TAG = "PikDuty"
    }
}
