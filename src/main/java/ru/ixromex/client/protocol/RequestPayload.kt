package ru.ixromex.client.protocol

import org.json.JSONObject

/**
 * The body of one request to the warehouse service; data and controls arrive already Base64
 * encoded from WarehouseProtocol.makePayload.
 */
data class RequestPayload(
    val employeeId: String,
    val event: String,
    val form: String,
    val data: String,
    val controls: String,
    val clientId: String = WarehouseProtocol.CLIENT_ID,
) {
    fun toJson(): String =
        JSONObject()
            .put("clientId", clientId)
            .put("employeeId", employeeId)
            .put("event", event)
            .put("form", form)
            .put("data", data)
            .put("controls", controls)
            .toString()
}
