/*
 * Declares the terminal's persisted settings: printer address, scanner type, offline mode,
 * license, tokens and duty-shift state. It also declares operations to begin or clear a duty shift
 * and to migrate a legacy printer address. Implementations decide how these are stored.
 */
package ru.ixromex.client.data

import ru.ixromex.client.scanner.ScannerDeviceType
import ru.ixromex.client.scanner.ScreenshotHotkey

interface TerminalSettingsStore {
    var printerMac: String
    var printerHost: String
    var printerPort: Int
    var scannerDeviceType: ScannerDeviceType?
    var offlineMode: Boolean
    var licenseStatus: String
    var licenseExpiresAtMillis: Long
    var deviceTypeConfirmed: Boolean
    var screenshotHotkey: ScreenshotHotkey
    var screenshotUploadToken: String
    var adminApiToken: String
    var dutyEnabled: Boolean
    var dutyEmployeeId: String
    var dutyProfileId: String
    var dutyPendingAck: String
    var dutySeenIds: String

    fun beginDutyShift(employeeId: String, profileId: String)
    fun clearDutyShift()

    fun migrateLegacyPrinterAddress()
}
