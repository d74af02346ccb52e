package ru.ixromex.client.update

import java.net.URI
import java.util.Locale

/**
 * Manifest parsing and safety rules (sha256 and trusted APK URL).
 */
object AppUpdateManifest {
    private val SHA256_HEX = Regex("^[0-9a-fA-F]{64}$")

    const val CHANNEL_RELEASE = "release"

    const val CHANNEL_TEST = "test"

    const val TRUSTED_HOST = "updates.example"

    const val TRUSTED_PATH_PREFIX = "/download/"

    const val TRUSTED_DEVICE_APK_PATH = "/api/v1/app-update/apk"

    /** Parses the update manifest JSON body; null when the contract is violated. */
    fun parse(json: String): AppUpdateInfo? {
        // A missing, zero, negative or out-of-Int-range versionCode rejects the whole manifest.
        val code = jsonInt(json, "versionCode") ?: return null
        val name = jsonString(json, "versionName")?.trim().orEmpty()
        val apkUrl = jsonString(json, "apkUrl")?.trim().orEmpty()
        val sha256 = jsonString(json, "sha256")?.trim().orEmpty()
        if (code <= 0 || name.isEmpty()) return null
        if (!SHA256_HEX.matches(sha256)) return null
        if (!isTrustedApkUrl(apkUrl)) return null
        // Anything other than "test" after trimming and lowercasing, including an absent field,
        // falls back to release.
        val channel =
            jsonString(json, "channel")
                ?.trim()
                ?.lowercase(Locale.US)
                .let { parsedChannel ->
                    if (parsedChannel == CHANNEL_TEST) {
                        CHANNEL_TEST
                    } else {
                        CHANNEL_RELEASE
                    }
                }
        return AppUpdateInfo(
            versionCode = code,
            versionName = name,
            apkUrl = apkUrl,
            sha256 = sha256.lowercase(Locale.US),
            channel = channel,
        )
    }

    /**
     * Strictly greater, so a manifest with the installed versionCode is not offered.
     */
    fun isNewerThan(info: AppUpdateInfo, installedVersionCode: Int): Boolean =
        info.versionCode > installedVersionCode

    /** Case-insensitive SHA-256 comparison; a malformed expected hash never verifies. */
    fun sha256Equals(expected: String, actual: String): Boolean =
        SHA256_HEX.matches(expected) && expected.equals(actual, ignoreCase = true)

    /**
     * Разрешён только https, только хост [TRUSTED_HOST] без userinfo, только путь
     * [TRUSTED_PATH_PREFIX]…​.apk или точный [TRUSTED_DEVICE_APK_PATH]; «..» в нормализованном пути отвергается.
     */
    fun isTrustedApkUrl(url: String): Boolean {
        val uri =
            try {
                // Normalizing first turns "/download/../x.apk" into "/x.apk", which fails the
                // prefix check; leading ".." segments survive normalizing and are caught below.
                URI(url).normalize()
            } catch (e: Exception) {
                return false
            }
        // Opaque URIs such as "mailto:x" have a null path, treated as empty.
        val path = uri.path.orEmpty()
        if (!uri.scheme.equals("https", ignoreCase = true)) return false
        if (!uri.host.equals(TRUSTED_HOST, ignoreCase = true) || uri.userInfo != null) return false
        if (path.contains("..")) return false
        if (path == TRUSTED_DEVICE_APK_PATH) return true
        // Case-sensitive: ".APK" is rejected.
        return path.startsWith(TRUSTED_PATH_PREFIX) && path.endsWith(".apk")
    }

    /**
     * APK-URL для устройства: доверенный по [isTrustedApkUrl] и с путём ровно
     * [TRUSTED_DEVICE_APK_PATH].
     */
    fun isDeviceApkUrl(url: String): Boolean {
        val uri =
            try {
                URI(url).normalize()
            } catch (e: Exception) {
                return false
            }
        return isTrustedApkUrl(url) &&
            uri.path == TRUSTED_DEVICE_APK_PATH
    }

    /** Bytes → megabytes formatted as "N.N". */
    fun formatMegabytes(bytes: Long): String =
        String.format(Locale.US, "%.1f", bytes.coerceAtLeast(0L) / 1_048_576.0)

    /** Reads a top-level JSON number; tolerates a string-encoded number as a fallback. */
    private fun jsonInt(json: String, field: String): Int? {
        // JSON field-name regex: optional whitespace around the colon, optional leading minus, then digits.
        numberFieldRegex(field).find(json)?.groupValues?.get(1)?.let { raw ->
            return raw.toIntOrNull()?.takeIf { it > 0 }
        }
        // Reached only when no unquoted number matched; an unquoted value that overflows Int has
        // already returned null.
        return jsonString(json, field)?.toIntOrNull()?.takeIf { it > 0 }
    }

    private fun numberFieldRegex(field: String): Regex =
        Regex("\"${Regex.escape(field)}\"\\s*:\\s*(-?\\d+)")

    /** Minimal top-level JSON string field reader (no external deps). */
    private fun jsonString(json: String, field: String): String? {
        // The first match anywhere in the text wins; escaped quotes inside the value don't end it.
        val pattern = Regex("\"${Regex.escape(field)}\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"")
        val raw = pattern.find(json)?.groupValues?.get(1) ?: return null
        return raw.replace(Regex("\\\\(?:[\"\\\\/bfnrt]|u[0-9a-fA-F]{4})")) { m ->
            when (val escaped = m.value) {
                "\\\"" -> "\""
                "\\\\" -> "\\"
                "\\/" -> "/"
                "\\b" -> "\b"
                "\\f" -> "\u000C"
                "\\n" -> "\n"
                "\\r" -> "\r"
                "\\t" -> "\t"
                else -> escaped.substring(2).toInt(16).toChar().toString()
            }
        }
    }
}
