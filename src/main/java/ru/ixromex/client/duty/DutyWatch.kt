/*
 * Starts and stops the duty watch service with explicit intents.
 */
package ru.ixromex.client.duty

import android.content.Context
import android.content.Intent
import android.os.Build

/** Starts and stops DutyWatchService for a duty shift. */
object DutyWatch {
    fun start(context: Context) {
        val intent = Intent(context, DutyWatchService::class.java)
        // From Android 8 a service started from the background must go through
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
    }

    fun stop(context: Context) {
        context.stopService(Intent(context, DutyWatchService::class.java))
    }
}
