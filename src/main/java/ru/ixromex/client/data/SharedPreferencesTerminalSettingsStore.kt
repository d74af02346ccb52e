/*
 * Keeps terminal-wide settings in a private SharedPreferences file: the offline flag, printer
 * address, scanner device type, screenshot hotkey, tokens, license state and duty-shift state.
 * Each property reads its key straight from storage on every get and writes one key with apply()
 * on every set, so there is no cached copy. Absent keys read as false, 0, an empty string or the
 * default printer port. Most string setters trim their input, but dutyPendingAck and dutySeenIds
 * store values as given. beginDutyShift and clearDutyShift change several duty keys in one edit.
 */
package ru.ixromex.client.data

import android.content.Context

import ru.ixromex.client.printing.PrinterEndpoint
import ru.ixromex.client.scanner.ScannerDeviceType
import ru.ixromex.client.scanner.ScreenshotHotkey

class SharedPreferencesTerminalSettingsStore(context: Context) : TerminalSettingsStore {
    private val preferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    override var offlineMode: Boolean
        get() = preferences.getBoolean(KEY_OFFLINE, false)
        set(value) = preferences.edit().putBoolean(KEY_OFFLINE, value).apply()

    override var printerMac: String
        get() = preferences.getString(KEY_PRINTER_MAC, "") ?: ""
        set(value) = preferences.edit().putString(KEY_PRINTER_MAC, value.trim()).apply()

    override var printerHost: String
        get() = preferences.getString(KEY_PRINTER_HOST, "") ?: ""
        set(value) = preferences.edit().putString(KEY_PRINTER_HOST, value.trim()).apply()

    /**
     * An absent port reads as PrinterEndpoint.DEFAULT_PORT, not 0.
     */
    override var printerPort: Int
        get() = preferences.getInt(KEY_PRINTER_PORT, PrinterEndpoint.DEFAULT_PORT)
        set(value) = preferences.edit().putInt(KEY_PRINTER_PORT, value).apply()

    override fun migrateLegacyPrinterAddress() {
        // Fills host and port from the legacy printer MAC field when no host is set yet.
        if (printerHost.isNotBlank()) return
        // When fromLegacy yields null, host and port stay untouched, so the check repeats on each
        // later call.
        val endpoint = PrinterEndpoint.fromLegacy(printerMac) ?: return
        // Host and port are written by two separate apply() edits; once a non-blank host is
        // stored, later calls stop at the first check.
        printerHost = endpoint.host
        printerPort = endpoint.port
    }

    /**
     * The getter hands fromStorage null when the key was never written; the setter stores an empty
     * string for null instead of removing the key, so fromStorage then receives an empty string.
     */
    override var scannerDeviceType: ScannerDeviceType?
        get() = ScannerDeviceType.fromStorage(
            preferences.getString(KEY_SCANNER_DEVICE, null),
        )
        set(value) = preferences.edit().putString(KEY_SCANNER_DEVICE, value?.storageKey ?: "").apply()

    override var deviceTypeConfirmed: Boolean
        get() = preferences.getBoolean(KEY_DEVICE_TYPE_CONFIRMED, false)
        set(value) = preferences.edit().putBoolean(KEY_DEVICE_TYPE_CONFIRMED, value).apply()

    /**
     * As with the scanner type, fromStorage receives null when no hotkey has been saved.
     */
    override var screenshotHotkey: ScreenshotHotkey
        get() = ScreenshotHotkey.fromStorage(
            preferences.getString(KEY_SCREENSHOT_HOTKEY, null),
        )
        set(value) = preferences.edit().putString(KEY_SCREENSHOT_HOTKEY, value.storageKey).apply()

    override var adminApiToken: String
        get() = preferences.getString(KEY_ADMIN_API_TOKEN, "") ?: ""
        set(value) = preferences.edit().putString(KEY_ADMIN_API_TOKEN, value.trim()).apply()

    override var screenshotUploadToken: String
        get() = preferences.getString(KEY_SCREENSHOT_UPLOAD_TOKEN, "") ?: ""
        set(value) = preferences.edit().putString(KEY_SCREENSHOT_UPLOAD_TOKEN, value.trim()).apply()

    override var licenseStatus: String
        get() = preferences.getString(KEY_LICENSE_STATUS, "") ?: ""
        set(value) = preferences.edit().putString(KEY_LICENSE_STATUS, value.trim()).apply()

    /**
     * Reads 0L when no expiry has been stored.
     */
    override var licenseExpiresAtMillis: Long
        get() = preferences.getLong(KEY_LICENSE_EXPIRES_AT, 0L)
        set(value) = preferences.edit().putLong(KEY_LICENSE_EXPIRES_AT, value).apply()

    override var dutyEnabled: Boolean
        get() = preferences.getBoolean(KEY_DUTY_ENABLED, false)
        set(value) = preferences.edit().putBoolean(KEY_DUTY_ENABLED, value).apply()

    override var dutyEmployeeId: String
        get() = preferences.getString(KEY_DUTY_EMPLOYEE, "") ?: ""
        set(value) = preferences.edit().putString(KEY_DUTY_EMPLOYEE, value.trim()).apply()

    override var dutyProfileId: String
        get() = preferences.getString(KEY_DUTY_PROFILE, "") ?: ""
        set(value) = preferences.edit().putString(KEY_DUTY_PROFILE, value.trim()).apply()

    /**
     * Stored untrimmed, unlike most string settings here, so surrounding whitespace is kept.
     */
    override var dutyPendingAck: String
        get() = preferences.getString(KEY_DUTY_PENDING, "") ?: ""
        set(value) = preferences.edit().putString(KEY_DUTY_PENDING, value).apply()

    override var dutySeenIds: String
        get() = preferences.getString(KEY_DUTY_SEEN, "") ?: ""
        set(value) = preferences.edit().putString(KEY_DUTY_SEEN, value).apply()

    /**
     * Writes the flag, employee and profile in one edit so they appear together; the pending
     * acknowledgement and seen ids keep whatever values they had.
     */
    override fun beginDutyShift(employeeId: String, profileId: String) {
        preferences.edit()
            .putBoolean(KEY_DUTY_ENABLED, true)
            .putString(KEY_DUTY_EMPLOYEE, employeeId.trim())
            .putString(KEY_DUTY_PROFILE, profileId.trim())
            .apply()
    }

    /**
     * Overwrites all five duty keys in one edit rather than removing them, so every duty getter
     * then returns the same value as on a fresh install.
     */
    override fun clearDutyShift() {
        preferences.edit()
            .putBoolean(KEY_DUTY_ENABLED, false)
            .putString(KEY_DUTY_EMPLOYEE, "")
            .putString(KEY_DUTY_PROFILE, "")
            .putString(KEY_DUTY_PENDING, "")
            .putString(KEY_DUTY_SEEN, "")
            .apply()
    }

    /**
     * These strings are the stored keys; renaming one leaves earlier saved values under the old
     * key, and the getter falls back to its default.
     */
    private companion object {
        const val PREFERENCES_NAME = "pik_terminal_settings"
        const val KEY_OFFLINE = "offline_mode"
        const val KEY_PRINTER_MAC = "printer_mac"
        const val KEY_PRINTER_HOST = "printer_host"
        const val KEY_PRINTER_PORT = "printer_port"
        const val KEY_SCANNER_DEVICE = "scanner_device_type"
        const val KEY_DEVICE_TYPE_CONFIRMED = "device_type_confirmed"
        const val KEY_SCREENSHOT_HOTKEY = "screenshot_hotkey"
        const val KEY_ADMIN_API_TOKEN = "admin_api_token"
        const val KEY_SCREENSHOT_UPLOAD_TOKEN = "screenshot_upload_token"
        const val KEY_LICENSE_STATUS = "license_status"
        const val KEY_LICENSE_EXPIRES_AT = "license_expires_at"
        const val KEY_DUTY_ENABLED = "duty_enabled"
        const val KEY_DUTY_EMPLOYEE = "duty_employee_id"
        const val KEY_DUTY_PROFILE = "duty_profile_id"
        const val KEY_DUTY_PENDING = "duty_pending_ack"
        const val KEY_DUTY_SEEN = "duty_seen_ids"
    }
}
