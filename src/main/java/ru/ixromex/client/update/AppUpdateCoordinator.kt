/*
 * Checks a remote update manifest from the login screen, offers newer builds in a dialog, and
 * downloads and hands the package to the system installer. checkOnLogin runs fetches on the io
 * executor and returns results to the UI thread with runOnUiThread. A fetch that arrives while one
 * is running is folded into a repeat of the running loop. Accepting the offer either starts
 * downloadAndInstall or stores the offer in pending until onResume finds install permission
 * granted. The download runs on io, posts progress to a dialog, and stops through abortDownload.
 */
package ru.ixromex.client.update

import android.app.Activity
import android.app.AlertDialog
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

class AppUpdateCoordinator(
    private val activity: Activity,
    private val io: ExecutorService,
    private val client: AppUpdateClient,
    private val isOnLoginScreen: () -> Boolean,
    private val installedVersionCode: () -> Int,
    private val installedVersionName: () -> String,
    private val toast: (String) -> Unit,
    // Called with every dialog the updater shows.
    private val onDialogShown: (AlertDialog) -> Unit = {},
) {
    // inFlight allows one fetch loop at a time, and checkAgain records requests that arrived
    // during it. cancelled is set by the progress dialog and polled by the download.
    private val inFlight = AtomicBoolean(false)
    private val checkAgain = AtomicBoolean(false)
    private val cancelled = AtomicBoolean(false)
    // These fields are only touched inside UI-thread callbacks. skippedVersionCode hides versions
    // up to that code until a forced check resets it to 0.
    private var skippedVersionCode = 0
    private var offeredVersionCode = 0
    private var offerDialog: AlertDialog? = null
    private var progressDialog: AlertDialog? = null
    private var pending: AppUpdateInfo? = null

    fun checkOnLogin(force: Boolean = false) {
        if (!isOnLoginScreen()) return
        if (force) skippedVersionCode = 0
        // A busy call does not start a second fetch; it asks the running loop to go around once
        // more.
        if (!inFlight.compareAndSet(false, true)) { checkAgain.set(true); return }
        io.execute {
            try {
                do {
                    // Cleared before fetching, so only requests made during this pass cause
                    // another pass.
                    checkAgain.set(false)
                    val info = try { client.fetchManifest() } catch (error: Exception) {
                        Log.w(TAG, "Unable to read app update manifest", error)
                        null
                    }
                    if (info == null) {
                        if (force) activity.runOnUiThread { toast("Не удалось проверить обновление") }
                    } else if (!AppUpdateManifest.isNewerThan(info, installedVersionCode())) {
                        if (force) activity.runOnUiThread {
                            toast("Установлена актуальная версия ${installedVersionName()}")
                        }
                    } else if (info.versionCode <= skippedVersionCode) {
                        if (force) activity.runOnUiThread {
                            toast("Установлена актуальная версия ${installedVersionName()}")
                        }
                    } else activity.runOnUiThread {
                        // The fetch is asynchronous, so the activity may have closed or left the
                        // login screen by the time the result arrives.
                        if (activity.isFinishing || !isOnLoginScreen()) return@runOnUiThread
                        // An already offered version is not offered again while its dialog is open or an install is pending.
                        if (info.versionCode <= offeredVersionCode &&
                            (offerDialog?.isShowing == true || pending != null)
                        ) return@runOnUiThread
                        // Replaces a dialog offering an older version with one for the new
                        // version.
                        offerDialog?.dismiss()
                        showOffer(info)
                    }
                } while (checkAgain.get())
            } finally {
                inFlight.set(false)
                // A request can set checkAgain after the loop's last read but before inFlight is
                // cleared; this restarts the check with the original force value so that request
                // is not lost.
                if (checkAgain.get()) checkOnLogin(force)
            }
        }
    }

    // Resumes an install that was waiting for the user to grant install permission in system
    // settings.
    fun onResume() {
        val info = pending
        if (info == null || activity.isFinishing || !isOnLoginScreen()) return
        if (!AppUpdateInstaller.canInstall(activity)) return
        // Cleared before the download starts, so a later resume cannot start a second download of
        // the same offer.
        pending = null
        downloadAndInstall(info)
    }

    private fun showOffer(info: AppUpdateInfo) {
        // Falls back to the numeric code when the version name is blank.
        val current = installedVersionName().ifBlank { installedVersionCode().toString() }
        val channelNotice = if (info.channel == "test") {
            "\nЭто тестовая сборка: её видят только отмеченные устройства."
        } else ""
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Доступно обновление")
            .setMessage(
                "Установлена версия $current.\n" +
                    "На сервере — ${info.versionName}.$channelNotice\n\n" +
                    "Обновить программу? Настройки и документы сохранятся.",
            )
            .setNegativeButton("Позже") { _, _ -> skippedVersionCode = info.versionCode }
            .setPositiveButton("Обновить") { _, _ -> startUpdate(info) }
            .create()
        offeredVersionCode = info.versionCode
        offerDialog = dialog
        // A dismiss from a replaced dialog can arrive after the new one is stored, so only the
        // matching dialog clears the field.
        dialog.setOnDismissListener { if (offerDialog === dialog) offerDialog = null }
        dialog.show()
        onDialogShown(dialog)
    }

    private fun startUpdate(info: AppUpdateInfo) {
        // Without install permission, the offer is kept in pending and the permission screen is
        // opened.
        if (!AppUpdateInstaller.canInstall(activity)) {
            pending = info
            AppUpdateInstaller.requestPermission(activity)
            toast("Разрешите установку из ПИК.Склад и вернитесь в программу")
            return
        }
        downloadAndInstall(info)
    }

    private fun downloadAndInstall(info: AppUpdateInfo) {
        // Resets a cancel left over from an earlier download.
        cancelled.set(false)
        val status = TextView(activity).apply { text = "Скачивание обновления…"; textSize = 16f }
        val progress = ProgressBar(
            activity,
            null,
            android.R.attr.progressBarStyleHorizontal,
        ).apply { isIndeterminate = true; max = 1000 }
        val padding = dp(20)
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, dp(8), padding, 0)
            gravity = Gravity.CENTER_HORIZONTAL
            addView(status, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            addView(
                progress,
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) },
            )
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Обновление ПИК.Склад")
            .setView(content)
            .setNegativeButton("Отмена") { _, _ -> abortDownload() }
            .setCancelable(true)
            .create()
        // Back press and the Cancel button both stop the transfer.
        dialog.setOnCancelListener { abortDownload() }
        progressDialog = dialog
        dialog.show()
        onDialogShown(dialog)

        // Every download writes to the same file in the app cache, replacing the previous one.
        val target = File(File(activity.cacheDir, "updates"), "pik-sklad-update.apk")
        io.execute {
            try {
                // Blocks this io thread until the transfer ends; each progress callback is posted
                // to the UI thread.
                client.downloadApk(
                    info,
                    target,
                    onProgress = { copied, total ->
                        activity.runOnUiThread { updateProgress(status, progress, copied, total) }
                    },
                    shouldAbort = { cancelled.get() },
                )
                activity.runOnUiThread {
                    dismissProgress()
                    if (activity.isFinishing) return@runOnUiThread
                    try {
                        AppUpdateInstaller.install(activity, target)
                    } catch (error: Exception) {
                        Log.w(TAG, "Unable to start package installer", error)
                        toast("Не удалось открыть установщик")
                    }
                }
            } catch (error: IOException) {
                // A cancel is recognised by the client's CANCELLED message or by the local flag,
                // and only closes the dialog without an error toast.
                if (error.message == AppUpdateClient.CANCELLED || cancelled.get()) {
                    activity.runOnUiThread { dismissProgress() }
                    return@execute
                }
                Log.w(TAG, "Unable to download app update", error)
                activity.runOnUiThread {
                    dismissProgress()
                    toast(
                        if (error.message?.contains("SHA-256") == true) {
                            "Файл обновления повреждён, попробуйте ещё раз"
                        } else {
                            "Не удалось скачать обновление"
                        },
                    )
                }
            } catch (error: Exception) {
                Log.w(TAG, "Unable to download app update", error)
                activity.runOnUiThread {
                    dismissProgress()
                    toast("Не удалось скачать обновление")
                }
            }
        }
    }

    private fun updateProgress(status: TextView, progress: ProgressBar, copied: Long, total: Long) {
        if (total > 0) {
            progress.isIndeterminate = false
            // Multiplying before dividing keeps precision. For example, 5,000,000 of 20,000,000
            // bytes gives 250. The clamp covers copied exceeding total.
            progress.progress = (copied * 1000 / total).toInt().coerceIn(0, 1000)
            val done = AppUpdateManifest.formatMegabytes(copied)
            val all = AppUpdateManifest.formatMegabytes(total)
            status.text = "Скачано $done из $all МБ"
        } else {
            progress.isIndeterminate = true
            status.text = "Скачано ${AppUpdateManifest.formatMegabytes(copied)} МБ"
        }
    }

    private fun abortDownload() {
        // The flag covers the shouldAbort poll, and client.cancel is also called to end the
        // transfer.
        cancelled.set(true)
        client.cancel()
    }

    private fun dismissProgress() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    // Converts dp to pixels, truncating; at density 2.0, dp(20) is 40.
    private fun dp(value: Int): Int =
        (value * activity.resources.displayMetrics.density).toInt()

    companion object { private const val TAG = "PikSkladUpdate" }
}
