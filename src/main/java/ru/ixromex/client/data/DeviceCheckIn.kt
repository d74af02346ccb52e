/*
 * Bundles device, app, scanner and employee details with a base URL and its login and password.
 */
package ru.ixromex.client.data

data class DeviceCheckIn(
    val deviceId: String,
    val employeeId: String,
    val manufacturer: String,
    val model: String,
    val androidVersion: String,
    val sdk: Int,
    val appVersion: String,
    val scannerType: String,
    val oneCBaseUrl: String,
    val oneCLogin: String,
    val oneCPassword: String,
)
