/*
 * Holds the values ConnectionQr.parse reads from a connset QR; absent text fields arrive as empty
 * strings.
 */
package ru.ixromex.client.scanner

data class ConnectionSettings(
    val url: String,
    val login: String,
    val password: String,
    val adminToken: String,
    val deviceType: ScannerDeviceType? = null,
)
