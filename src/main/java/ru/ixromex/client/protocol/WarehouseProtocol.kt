/*
 * Builds request payloads and decodes replies for the server exchange. Data is sent as Base64 of
 * its UTF-8 bytes, controls as Base64 of a JSON string array, and replies are read as JSON string
 * arrays. decodeErrorBody gives fixed messages for 400, 401 and 500.
 */
package ru.ixromex.client.protocol

object WarehouseProtocol {
    const val CLIENT_ID = "pik-sklad"
    const val SERVICE_PATH = "/hs/ServiceAllegro/update"

    fun makePayload(
        employeeId: String,
        event: String,
        form: String,
        data: String,
        controls: List<String>,
    ): RequestPayload {
        // Empty data is sent as "" instead of being encoded.
        val encodedData = if (data.isEmpty()) "" else Base64Codec.encode(data.toByteArray(Charsets.UTF_8))
        val encodedControls = Base64Codec.encode(JsonCodec.stringArray(controls).toByteArray(Charsets.UTF_8))
        return RequestPayload(employeeId, event, form, encodedData, encodedControls)
    }

    fun decodeResponse(json: String): List<String> = JsonCodec.parseStringArray(json)

    fun decodeBase64Utf8(value: String): String = Base64Codec.decode(value).toString(Charsets.UTF_8)

    fun decodeErrorBody(status: Int, body: String): String = when (status) {
        401 -> "Ошибка авторизации, код:$status"
        400 -> "Ошибка доступа, код:$status"
        500 -> "Внутренняя ошибка сервера, код:$status"
        else -> {
            // For other statuses, a non-empty JSON array body is joined line by line, falling back
            // to the raw body. So ["ERROR;Out of stock"] becomes "Out of stock", and an empty
            // result gets a generic message with the code.
            val base = runCatching { JsonCodec.parseStringArray(body) }.getOrNull()
                ?.takeIf { it.isNotEmpty() }
                ?.joinToString("\n")
                ?: body
            // Strips the ERROR prefix and any leftover JSON brackets/quotes around the message.
            base.replace("ERROR,", "", ignoreCase = true)
                .replace("ERROR;", "", ignoreCase = true)
                .replace(Regex("^[\\[\\\"]+|[\\]\\\"]+$"), "")
                .trim()
                .ifEmpty { "Ошибка сервера, код:$status" }
        }
    }
}
