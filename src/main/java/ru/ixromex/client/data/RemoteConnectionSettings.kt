/*
 * Holds the base URL and the login credentials for a remote connection.
 */
package ru.ixromex.client.data

data class RemoteConnectionSettings(
    val baseUrl: String,
    val login: String,
    val password: String,
)
