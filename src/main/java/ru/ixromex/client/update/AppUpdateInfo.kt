package ru.ixromex.client.update

/**
 * Update manifest entry describing an available APK: version, download URL, expected
 * SHA-256 and release channel.
 */
data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val channel: String = AppUpdateManifest.CHANNEL_RELEASE,
)
