/*
 * Sends warehouse protocol requests through a replaceable transport and turns network, HTTP and
 * parsing failures into ServiceCallResult variants instead of exceptions. The short overload
 * builds a payload with WarehouseProtocol.makePayload and delegates to the payload overload. That
 * overload builds the request and executes it with the configured timeouts. It then checks the
 * status and decodes the body into commands.
 */
package ru.ixromex.client.data

import java.io.IOException

import ru.ixromex.client.protocol.ConnectionProfile
import ru.ixromex.client.protocol.HttpRequestContract
import ru.ixromex.client.protocol.RequestPayload
import ru.ixromex.client.protocol.WarehouseProtocol

class WarehouseServiceClient(
    private val transport: WarehouseHttpTransport = HttpUrlConnectionTransport(),
    private val connectTimeoutMs: Int = DEFAULT_CONNECT_TIMEOUT_MS,
    private val readTimeoutMs: Int = DEFAULT_READ_TIMEOUT_MS,
) {
    /**
     * Both timeouts must be positive; zero or a negative value fails construction with
     * IllegalArgumentException.
     */
    init {
        require(connectTimeoutMs > 0) { "connectTimeoutMs must be positive" }
        require(readTimeoutMs > 0) { "readTimeoutMs must be positive" }
    }

    fun call(
        profile: ConnectionProfile,
        employeeId: String,
        event: String,
        form: String = "",
        data: String = "",
        controls: List<String> = emptyList(),
    ): ServiceCallResult = call(profile, WarehouseProtocol.makePayload(employeeId, event, form, data, controls))

    fun call(profile: ConnectionProfile, payload: RequestPayload): ServiceCallResult {
        // Request building sits inside the try, so an IOException from either building or
        // executing becomes a NetworkFailure.
        val response = try {
            val request = HttpRequestContract.create(profile, payload)
            transport.execute(request, connectTimeoutMs, readTimeoutMs)
        } catch (error: IOException) {
            return ServiceCallResult.NetworkFailure(error.message ?: "Network request failed", error)
        } catch (error: SecurityException) {
            return ServiceCallResult.NetworkFailure(error.message ?: "Network access was denied")
        }
        // Any status other than exactly 200, including other 2xx codes such as 204, is reported as
        // HttpFailure with the decoded error body.
        if (response.status != 200) {
            return ServiceCallResult.HttpFailure(
                statusCode = response.status,
                message = WarehouseProtocol.decodeErrorBody(response.status, response.body),
            )
        }
        // Either decoding exception becomes InvalidResponse with the raw body kept; the fallback
        // text is used only when the exception has no message.
        return try {
            ServiceCallResult.Success(
                commands = WarehouseProtocol.decodeResponse(response.body),
                statusCode = response.status,
                body = response.body,
            )
        } catch (error: IllegalArgumentException) {
            ServiceCallResult.InvalidResponse(
                message = error.message ?: "Response is not a command array",
                body = response.body,
            )
        } catch (error: IllegalStateException) {
            ServiceCallResult.InvalidResponse(
                message = error.message ?: "Response is not a command array",
                body = response.body,
            )
        }
    }

    /**
     * Defaults are 15 seconds to connect and 45 seconds to read.
     */
    companion object {
        const val DEFAULT_CONNECT_TIMEOUT_MS = 15_000
        const val DEFAULT_READ_TIMEOUT_MS = 45_000
    }
}
