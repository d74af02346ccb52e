/*
 * Pairs an HTTP status code with the text body, as AppUpdateTransport.getText returns it.
 */
package ru.ixromex.client.update

data class AppUpdateTextResponse(val status: Int, val body: String)
