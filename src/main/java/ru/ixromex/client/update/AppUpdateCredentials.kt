/*
 * Holds a device identifier and the bearer token sent with it.
 */
package ru.ixromex.client.update

data class AppUpdateCredentials(val deviceId: String, val bearerToken: String)
