/*
 * Holds one admin reply as its HTTP status code and body text.
 */
package ru.ixromex.client.data

data class PikAdminResponse(
    val status: Int,
    val body: String,
)
