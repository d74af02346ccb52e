package ru.ixromex.client.update

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider

/**
 * Launches the system package installer for a verified APK (FileProvider + Unknown sources).
 * The intent is flagged with `EXTRA_NOT_UNKNOWN_SOURCE` and `EXTRA_RETURN_RESULT`.
 */
object AppUpdateInstaller {

    /** Appended to the app package name to build the FileProvider authority for updates. */
    const val FILE_PROVIDER_SUFFIX = ".update"

    /** Manifest-declared FileProvider authority used to expose the downloaded APK. */
    fun authority(packageName: String): String = "$packageName$FILE_PROVIDER_SUFFIX"

    /**
     * Below Android O there is no per-app unknown-sources permission, so installing is always
     * allowed here.
     */
    fun canInstall(activity: Activity): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.packageManager.canRequestPackageInstalls()
        } else {
            true
        }

    /** Opens the system screen where "Install unknown apps" can be enabled for this app. */
    fun requestPermission(activity: Activity) {
        // The per-app settings screen only exists from O onward; earlier versions need nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        activity.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")),
        )
    }

    fun install(activity: Activity, apk: java.io.File) {
        // Throws IllegalArgumentException if the APK lies outside the paths configured for this
        // FileProvider authority.
        val uri = FileProvider.getUriForFile(activity, authority(activity.packageName), apk)
        val intent =
            Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The installer opens in a separate task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Trusted update-installer intent: force "not unknown source" semantics.
                putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                // Don't ask the installer to return a result.
                putExtra(Intent.EXTRA_RETURN_RESULT, false)
            }
        // Pre-grant URI permission to any installer app that resolves the VIEW intent.
        val resolvers =
            activity.packageManager.queryIntentActivities(intent, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY)
        for (resolve in resolvers) {
            activity.grantUriPermission(resolve.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Throws ActivityNotFoundException when no installer handles the intent.
        activity.startActivity(intent)
    }
}
