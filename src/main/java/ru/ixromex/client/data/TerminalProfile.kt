/*
 * Holds one saved connection; toConnectionProfile passes only baseUrl, login and password,
 * dropping id, name and deviceId.
 */
package ru.ixromex.client.data

import java.util.UUID

import ru.ixromex.client.protocol.ConnectionProfile

data class TerminalProfile(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val baseUrl: String,
    val login: String = "",
    val password: String = "",
    val deviceId: String = "",
) {
    fun toConnectionProfile(): ConnectionProfile = ConnectionProfile(
        baseUrl = baseUrl,
        login = login,
        password = password,
    )
}
