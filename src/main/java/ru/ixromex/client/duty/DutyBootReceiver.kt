/*
 * After device boot, restarts duty watching only when duty is enabled and a non-blank employee id
 * is stored; any other broadcast is ignored.
 */
package ru.ixromex.client.duty

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import ru.ixromex.client.data.SharedPreferencesTerminalSettingsStore

class DutyBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return
        val settings = SharedPreferencesTerminalSettingsStore(context)
        if (settings.dutyEnabled && settings.dutyEmployeeId.isNotBlank()) DutyWatch.start(context)
    }
}
