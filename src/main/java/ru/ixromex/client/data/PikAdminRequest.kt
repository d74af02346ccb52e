/*
 * Bundles what one admin call needs: full URL, method, content type, token and raw body.
 */
package ru.ixromex.client.data

data class PikAdminRequest(
    val url: String,
    val method: String,
    val contentType: String,
    val token: String,
    val body: ByteArray,
)
