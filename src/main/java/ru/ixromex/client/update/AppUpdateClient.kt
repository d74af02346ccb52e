/*
 * Checks for and downloads app updates over a pluggable transport. fetchManifest first tries a
 * device-specific manifest with bearer-token headers when usable credentials resolve, and falls
 * back to the anonymous public manifest. downloadApk validates the APK URL through
 * AppUpdateManifest and streams the file to dest. It then deletes the file and throws on abort, a
 * non-200 status or a SHA-256 mismatch. cancel delegates to the transport, while shouldAbort is
 * polled by the caller-supplied callback.
 */
package ru.ixromex.client.update

import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.security.MessageDigest

class AppUpdateClient(
    private val publicManifestUrl: String,
    private val transport: AppUpdateTransport = HttpAppUpdateTransport(),
    private val connectTimeoutMs: Int = DEFAULT_CONNECT_TIMEOUT_MS,
    private val readTimeoutMs: Int = DEFAULT_READ_TIMEOUT_MS,
    private val deviceManifestUrl: String = DEFAULT_DEVICE_MANIFEST_URL,
    private val credentials: () -> AppUpdateCredentials? = { null }
) {
    // Returns null only when neither manifest fetch yields a parsed result; a failed device fetch
    // falls back to the public URL without auth headers.
    fun fetchManifest(): AppUpdateInfo? {
        val creds = currentCredentials()
        if (creds != null) {
            fetchFrom(deviceManifestRequestUrl(creds.deviceId), creds)?.let { return it }
        }
        return fetchFrom(publicManifestUrl, null)
    }

    fun downloadApk(
        info: AppUpdateInfo,
        dest: File,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
        shouldAbort: () -> Boolean = { false }
    ) {
        if (!AppUpdateManifest.isTrustedApkUrl(info.apkUrl)) throw IOException("Untrusted APK URL")
        val creds = currentCredentials()
        // Device-scoped APK URLs fail here without credentials, before dest is touched.
        if (AppUpdateManifest.isDeviceApkUrl(info.apkUrl) && creds == null) throw IOException("Device auth required")
        dest.parentFile?.mkdirs()
        // Removing any earlier file means the hash check below only sees bytes from this download.
        if (dest.exists() && !dest.delete()) throw IOException("Unable to replace previous APK")
        val status = try {
            transport.download(
                info.apkUrl,
                dest,
                connectTimeoutMs,
                readTimeoutMs,
                authHeaders(creds),
                onProgress,
                shouldAbort
            )
        } catch (e: Exception) {
            // The partial file is removed before the original exception propagates.
            dest.delete()
            throw e
        }
        // Abort is rechecked after the transport returns, so an aborted download ends with the
        // CANCELLED message rather than a status or hash error.
        if (shouldAbort()) {
            dest.delete()
            throw IOException(CANCELLED)
        }
        if (status != 200) {
            dest.delete()
            throw IOException("HTTP $status")
        }
        // The hash is checked last, so dest survives only after every earlier check has passed.
        if (!AppUpdateManifest.sha256Equals(info.sha256, sha256Hex(dest))) {
            dest.delete()
            throw IOException("SHA-256 mismatch")
        }
    }

    fun cancel() {
        transport.cancel()
    }

    private fun fetchFrom(
        url: String,
        creds: AppUpdateCredentials?
    ): AppUpdateInfo? {
        // Exceptions and non-200 statuses both become null so fetchManifest can fall back;
        // manifests use the shorter MANIFEST_READ_TIMEOUT_MS instead of readTimeoutMs.
        val response = try {
            transport.getText(url, connectTimeoutMs, MANIFEST_READ_TIMEOUT_MS, authHeaders(creds))
        } catch (_: Exception) {
            return null
        }
        if (response.status != 200) return null
        return AppUpdateManifest.parse(response.body)
    }

    private fun currentCredentials(): AppUpdateCredentials? {
        // A throwing credentials supplier is treated as having no credentials.
        val creds = try {
            credentials()
        } catch (_: Exception) {
            null
        }
        // Both the device id and the token are required for authenticated requests.
        return creds?.takeIf { it.deviceId.isNotBlank() && it.bearerToken.isNotBlank() }
    }

    private fun deviceManifestRequestUrl(deviceId: String): String {
        val encoded = URLEncoder.encode(deviceId, Charsets.UTF_8.name())
        return deviceManifestUrl +
            (if (deviceManifestUrl.contains("?")) "&" else "?") +
            "device_id=$encoded"
    }

    private fun authHeaders(creds: AppUpdateCredentials?): Map<String, String> {
        // Anonymous requests send no extra headers.
        if (creds == null) return emptyMap()
        return mapOf(
            "Authorization" to "Bearer ${creds.bearerToken}",
            "X-Device-Id" to creds.deviceId
        )
    }

    companion object {
        const val DEFAULT_DEVICE_MANIFEST_URL = "https://updates.example/api/v1/app-update"
        const val CANCELLED = "cancelled"
        const val DEFAULT_CONNECT_TIMEOUT_MS = 8_000
        const val DEFAULT_READ_TIMEOUT_MS = 30_000
        const val MANIFEST_READ_TIMEOUT_MS = 8_000

        /**
         * Reads in 64 KiB chunks so the whole APK is never held in memory.
         */
        fun sha256Hex(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            return hex(digest.digest())
        }

        fun sha256Hex(bytes: ByteArray): String = hex(MessageDigest.getInstance("SHA-256").digest(bytes))

        /**
         * Masking with 0xff keeps negative bytes in 0–255, so byte -1 formats as "ff" rather than
         * "ffffffff".
         */
        fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
