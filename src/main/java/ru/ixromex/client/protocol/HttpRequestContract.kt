/*
 * Builds the POST request for a payload: the URL and Authorization header come from the connection
 * profile, and the body is the payload's JSON.
 */
package ru.ixromex.client.protocol

data class HttpRequestContract(
    val url: String,
    val method: String = "POST",
    val headers: Map<String, String>,
    val body: String,
) {
    companion object {
        fun create(profile: ConnectionProfile, payload: RequestPayload): HttpRequestContract = HttpRequestContract(
            url = profile.endpoint,
            headers = mapOf(
                "Content-Type" to "application/json; charset=utf-8",
                "Authorization" to profile.authorizationHeader,
            ),
            body = payload.toJson(),
        )
    }
}
