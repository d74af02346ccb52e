/*
 * Runs AppUpdateClient against a local HTTPS server that records each Authorization header. The
 * server serves a manifest carrying the APK's SHA-256 and the APK itself, and answers 404 to any
 * other path, including the device manifest path. The tests cover reading the manifest,
 * downloading with progress, a hash mismatch and cancelling.
 */
package ru.ixromex.client.update

import java.io.File
import java.io.IOException
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.ixromex.client.LocalServers
import ru.ixromex.client.LocalServers.reply

class AppUpdateClientTest {
    /**
     * 300 000 bytes, large enough that the assertions expect more than one progress report.
     */
    private val apk = ByteArray(300_000) { (it % 251).toByte() }
    private val headers = mutableListOf<String?>()
    private val server = LocalServers.https { exchange ->
        headers += exchange.requestHeaders.getFirst("Authorization")
        when (exchange.requestURI.path) {
            "/download/version.json" -> exchange.reply(200, manifest(AppUpdateClient.sha256Hex(apk)))
            "/download/app.apk" -> exchange.reply(200, apk)
            else -> exchange.reply(404, "")
        }
    }
    /**
     * The device manifest request carries token-1 as a bearer token, while the public manifest
     * request carries no Authorization header.
     */
    private val client = AppUpdateClient(
        "https://updates.example/download/version.json",
        deviceManifestUrl = "https://updates.example/api/v1/app-update",
        credentials = { AppUpdateCredentials("dev-1", "token-1") },
    )
    private val target = File(Files.createTempDirectory("update").toFile(), "updates/app.apk")

    private fun manifest(sha: String) =
        """{"versionCode": 80, "versionName": "1.0.80", "apkUrl": "https://updates.example/download/app.apk", "sha256": "$sha"}"""

    @After
    fun stop() = server.stop(0)

    @Test
    fun readsTheManifestAndDownloadsTheApkWithProgress() {
        val info = client.fetchManifest()!!
        // The device manifest answered 404 with the bearer token, so the public one was used.
        assertEquals(listOf("Bearer token-1", null), headers)
        assertEquals(80, info.versionCode)
        val progress = mutableListOf<Pair<Long, Long>>()
        client.downloadApk(info, target, onProgress = { copied, total -> progress += copied to total })
        assertArrayEquals(apk, target.readBytes())
        assertEquals(300_000L to 300_000L, progress.last())
        assertTrue(progress.size > 1)
    }

    @Test
    fun refusesAMismatchedHashAndStopsWhenCancelled() {
        // A copy of the manifest with a hash that cannot match the APK. The download throws and
        // leaves no file at the target.
        val info = client.fetchManifest()!!.copy(sha256 = "0".repeat(64))
        val mismatch = assertThrows(IOException::class.java) { client.downloadApk(info, target) }
        assertEquals("SHA-256 mismatch", mismatch.message)
        assertFalse(target.exists())

        var chunks = 0
        val cancelled = assertThrows(IOException::class.java) {
            // shouldAbort turns true after the first progress report, so the download stops with
            // CANCELLED after one chunk and removes the file.
            client.downloadApk(info, target, onProgress = { _, _ -> chunks++ }, shouldAbort = { chunks >= 1 })
        }
        assertEquals(AppUpdateClient.CANCELLED, cancelled.message)
        assertEquals(1, chunks)
        assertFalse(target.exists())
    }
}
