/*
 * Holds an upload token, plus license and time fields that default to null or 0.
 */
package ru.ixromex.client.data

data class CheckInResult(
    val uploadToken: String,
    val licenseStatus: String? = null,
    val trialEndsEpoch: Long = 0L,
    val serverTimeEpoch: Long = 0L,
)
