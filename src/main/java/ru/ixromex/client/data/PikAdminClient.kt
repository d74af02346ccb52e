/*
 * Talks to an admin HTTP server through a swappable transport. It covers a health probe, a device
 * check-in that posts hand-built JSON and reads back a token, license status and epoch times, CSV
 * and PNG uploads tagged with device and employee query parameters, and a settings fetch. The POST
 * calls go through request, which attaches the client token and turns any non-2xx status into an
 * IOException. Replies are read with small regex-based field lookups, not a JSON parser. Each
 * public method makes exactly one transport call and keeps no state between calls.
 */
package ru.ixromex.client.data

import java.io.File
import java.io.IOException
import java.net.URLEncoder

/**
 * The connect and read timeouts apply to every call except isAvailable, which uses
 * HEALTH_TIMEOUT_MS instead.
 */
class PikAdminClient(
    private val baseUrl: String,
    private val token: String,
    private val transport: PikAdminHttpTransport = PikAdminUrlConnectionTransport(),
    private val connectTimeoutMs: Int = 10_000,
    private val readTimeoutMs: Int = 20_000,
) {
    /**
     * Sends no token and swallows every exception, so an unreachable server, a timeout or a bad
     * URL all yield false.
     */
    fun isAvailable(): Boolean {
        return try {
            val response = transport.execute(
                PikAdminRequest(
                    url = baseUrl.trimEnd(*charArrayOf()) + "/healthz",
                    method = "GET",
                    contentType = "",
                    token = "",
                    body = ByteArray(0),
                ),
                connectTimeoutMs = HEALTH_TIMEOUT_MS,
                readTimeoutMs = HEALTH_TIMEOUT_MS,
            )
            // The match is an exact substring including the space after the colon, so a compact
            // {"status":"ok"} body returns false.
            response.status == 200 && response.body.contains("\"status\": \"ok\"")
        } catch (_: Exception) {
            false
        }
    }

    fun checkIn(value: DeviceCheckIn): CheckInResult {
        // The sdk value is written as a bare number, and every other field goes through appendJson
        // for quoting and escaping.
        val body = buildString {
            append('{')
            appendJson("device_id", value.deviceId)
            append(',')
            appendJson("employee_id", value.employeeId)
            append(',')
            appendJson("manufacturer", value.manufacturer)
            append(',')
            appendJson("model", value.model)
            append(',')
            appendJson("android_version", value.androidVersion)
            append(',')
            append("\"sdk\":").append(value.sdk)
            append(',')
            appendJson("app_version", value.appVersion)
            append(',')
            appendJson("scanner_type", value.scannerType)
            append(',')
            appendJson("one_c_base_url", value.oneCBaseUrl)
            append(',')
            appendJson("one_c_login", value.oneCLogin)
            append(',')
            appendJson("one_c_password", value.oneCPassword)
            append('}')
        }
        // Kotlin's toByteArray defaults to UTF-8, which matches the declared charset.
        val response = request("/api/v1/check-ins", "application/json; charset=utf-8", body.toByteArray())
        // Only a well-formed token of 32..128 characters is accepted; anything else becomes empty.
        val uploadToken = jsonString(response.body, "upload_token").orEmpty()
            .takeIf { it.length in 32..128 && Regex("").matches(it) }
            .orEmpty()
        return CheckInResult(
            uploadToken = uploadToken,
            licenseStatus = jsonString(response.body, "license_status"),
            trialEndsEpoch = jsonLong(response.body, "trial_ends_epoch") ?: 0L,
            serverTimeEpoch = jsonLong(response.body, "server_time_epoch") ?: 0L,
        )
    }

    fun uploadKmCsv(csv: ByteArray, deviceId: String, employeeId: String): String {
        // Values are form-encoded, so an employee id of "A B" is sent as A+B; the keys are used
        // literally.
        val path = "/api/v1/km-csv?" + listOf(
            "device_id" to deviceId,
            "employee_id" to employeeId,
        ).joinToString("&") { (key, value) ->
            key + "=" + URLEncoder.encode(value, "UTF-8")
        }
        val response = request(path, "text/csv; charset=utf-8", csv)
        // Returns "" when the reply has no file field.
        return jsonString(response.body, "file").orEmpty()
    }

    fun uploadScreenshot(file: File, deviceId: String, employeeId: String, appVersion: String, operation: String) {
        val path = "/api/v1/screenshots?" + listOf(
            "device_id" to deviceId,
            "employee_id" to employeeId,
            "app_version" to appVersion,
            "operation" to operation,
        ).joinToString("&") { (key, value) ->
            key + "=" + URLEncoder.encode(value, "UTF-8")
        }
        // The whole file is read into memory and the reply body is ignored; only the status check
        // in request matters.
        request(path, "image/png", file.readBytes())
    }

    fun fetchSettings(deviceId: String): RemoteConnectionSettings? {
        val path = "/api/v1/device-settings?device_id=" + URLEncoder.encode(deviceId, "UTF-8")
        // Calls the transport directly rather than request, because a 404 must map to null instead
        // of an exception.
        val response = transport.execute(
            PikAdminRequest(
                url = baseUrl.trimEnd(*charArrayOf()) + path,
                method = "GET",
                contentType = "",
                token = token,
                body = ByteArray(0),
            ),
            connectTimeoutMs,
            readTimeoutMs,
        )
        if (response.status == 404) return null
        if (response.status !in 200..299) throw IOException("PIK admin returned HTTP ${response.status}")
        return RemoteConnectionSettings(
            baseUrl = jsonString(response.body, "base_url") ?: return null,
            login = jsonString(response.body, "login").orEmpty(),
            password = jsonString(response.body, "password").orEmpty(),
        )
    }

    private fun request(path: String, contentType: String, body: ByteArray): PikAdminResponse {
        val response = transport.execute(
            PikAdminRequest(
                url = baseUrl.trimEnd(*charArrayOf()) + path,
                method = "POST",
                contentType = contentType,
                token = token,
                body = body,
            ),
            connectTimeoutMs,
            readTimeoutMs,
        )
        if (response.status !in 200..299) throw IOException("PIK admin returned HTTP ${response.status}")
        return response
    }

    /**
     * Writes "name":"value" but escapes only the value, so callers must pass literal key names.
     * For example, a"b becomes a\"b.
     */
    private fun StringBuilder.appendJson(name: String, value: String) {
        append('"').append(name).append("\":\"")
        value.forEach { ch ->
            when (ch) {
                '"' -> append("\\\"")
                '\\' -> append("\\\\")
                '\n' -> append("")
                '\r' -> append("")
                '\t' -> append("")
                else -> {
                    if (ch.code < 0x20) append("".format(ch.code))
                    else append(ch)
                }
            }
        }
        append('"')
    }

    /**
     * Takes the first match anywhere in the text and returns null if there is no match or group 1
     * is not a valid Long.
     */
    private fun jsonLong(json: String, name: String): Long? {
        val match = Regex("\"" + Regex.escape(name) + "").find(json)
        return match?.groupValues?.get(1)?.toLongOrNull()
    }

    private fun jsonString(json: String, name: String): String? {
        val match = Regex("\"" + Regex.escape(name) + "").find(json)
        val raw = match?.groupValues?.get(1) ?: return null
        return Regex("").replace(raw) { result ->
            when (val escaped = result.value) {
                "\\\"" -> "\""
                "\\\\" -> "\\"
                "\\/" -> "/"
                "\\b" -> ""
                "\\f" -> "\u000C"
                "\\n" -> "\n"
                "\\r" -> "\r"
                "\\t" -> "\t"
                else -> escaped.substring(2).toInt(16).toChar().toString()
            }
        }
    }

    companion object {
        /**
         * Used for both timeouts of the health probe, far shorter than the 10 s connect and 20 s
         * read defaults.
         */
        const val HEALTH_TIMEOUT_MS = 1_200
    }
}
