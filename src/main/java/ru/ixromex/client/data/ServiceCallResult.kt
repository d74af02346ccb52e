/*
 * The sealed outcomes of a service call. They are a success carrying commands with the raw status
 * and body, an HTTP error status, an invalid reply kept with its body, or a network error with an
 * optional cause.
 */
package ru.ixromex.client.data

import java.io.IOException

sealed interface ServiceCallResult {
    data class Success(val commands: List<String>, val statusCode: Int, val body: String) : ServiceCallResult
    data class HttpFailure(val statusCode: Int, val message: String) : ServiceCallResult
    data class InvalidResponse(val message: String, val body: String) : ServiceCallResult
    data class NetworkFailure(val message: String, val cause: IOException? = null) : ServiceCallResult
}
