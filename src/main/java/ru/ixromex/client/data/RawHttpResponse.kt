/*
 * A plain holder pairing an HTTP status code with the reply text.
 */
package ru.ixromex.client.data

data class RawHttpResponse(
    val status: Int,
    val body: String,
)
