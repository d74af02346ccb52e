/*
 * Turns a server-reported license status into a local deadline and decides from status and
 * deadline whether allowsOneC passes and which block message applies. cacheFromServer builds the
 * Cache, while allowsOneC and blockMessage both go through effectiveStatus, so a trial past its
 * deadline reads as EXPIRED in both.
 */
package ru.ixromex.client.data

object DeviceLicense {
    const val UNKNOWN = ""
    const val TRIAL = "trial"
    const val LICENSED = "licensed"
    const val EXPIRED = "expired"
    const val REVOKED = "revoked"

    const val FIRST_LAUNCH_MESSAGE =
        "Для первого запуска подключите терминал к интернету"

    const val EXPIRED_MESSAGE =
        "Срок проверки истёк. Обратитесь в службу поддержки для выдачи лицензии."

    const val REVOKED_MESSAGE =
        "Лицензия отозвана. Обратитесь в службу поддержки."

    data class Cache(
        val status: String,
        val expiresAtMillis: Long,
    )

    fun allowsOneC(status: String, expiresAtMillis: Long, nowMillis: Long): Boolean =
        when (effectiveStatus(status, expiresAtMillis, nowMillis)) {
            LICENSED, TRIAL -> true
            else -> false
        }

    fun effectiveStatus(status: String, expiresAtMillis: Long, nowMillis: Long): String {
        val normalized = status.trim()
        // A trial whose deadline equals now already counts as expired; other statuses ignore the
        // deadline.
        if (normalized == TRIAL && nowMillis >= expiresAtMillis) {
            return EXPIRED
        }
        return normalized
    }

    fun cacheFromServer(
        status: String,
        trialEndsEpoch: Long,
        serverTimeEpoch: Long,
        nowMillis: Long,
    ): Cache {
        // Server times are in seconds; the cache stores a local deadline in milliseconds.
        val remainingMs = (trialEndsEpoch - serverTimeEpoch).coerceAtLeast(0) * 1000L
        val normalizedStatus = when (status.trim()) {
            LICENSED, REVOKED, EXPIRED -> status.trim()
            // Example: trialEnds 1000 and serverTime 940 give 60000 ms, so the trial stays;
            // unrecognised statuses become UNKNOWN.
            TRIAL -> if (remainingMs <= 0L) EXPIRED else TRIAL
            else -> UNKNOWN
        }
        // The deadline is anchored to the local clock, so a skew between server and device time
        // does not shift it.
        return Cache(normalizedStatus, nowMillis + remainingMs)
    }

    fun blockMessage(status: String, expiresAtMillis: Long, nowMillis: Long): String =
        when (effectiveStatus(status, expiresAtMillis, nowMillis)) {
            // Anything else, including UNKNOWN, gets the first-launch message.
            EXPIRED -> EXPIRED_MESSAGE
            REVOKED -> REVOKED_MESSAGE
            else -> FIRST_LAUNCH_MESSAGE
        }
}
