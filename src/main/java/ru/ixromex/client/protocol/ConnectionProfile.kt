/*
 * Holds server connection settings and derives the service endpoint URL and a Basic authorization
 * header from them.
 */
package ru.ixromex.client.protocol

data class ConnectionProfile(
    val baseUrl: String,
    val login: String = "",
    val password: String = ""
) {
    val endpoint: String
        get() {
            val cleanBase = baseUrl.trimEnd(*charArrayOf())
            // The case-insensitive check stops SERVICE_PATH from being appended twice.
            return if (cleanBase.endsWith(WarehouseProtocol.SERVICE_PATH, ignoreCase = true)) {
                cleanBase
            } else {
                cleanBase + WarehouseProtocol.SERVICE_PATH
            }
        }

    val authorizationHeader: String
        get() {
            // An empty login or password still yields the colon.
            val credentials = "$login:$password".toByteArray(Charsets.UTF_8)
            return "Basic ${Base64Codec.encode(credentials)}"
        }
}
