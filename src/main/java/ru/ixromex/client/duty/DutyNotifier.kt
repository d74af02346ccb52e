/*
 * Builds and posts the duty notifications: a silent ongoing one that ongoing() returns for its
 * caller to show, and a sounding alert per DutyNotice posted straight to NotificationManager. Each
 * public method first makes sure its channel exists, then builds through one builder that picks
 * the constructor by API level, so both paths share the icon and the raw sound resource.
 */
package ru.ixromex.client.duty

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build

import ru.ixromex.client.R

/**
 * The duty notifications: the ongoing one of DutyWatchService and one alert, with sound, per
 * notice.
 */
class DutyNotifier(private val context: Context) {
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Resource URI of the alert sound, used by the alert channel on Android 8+ and by setSound on
     * older releases.
     */
    private val sound = Uri.parse("android.resource://${context.packageName}/${R.raw.duty_alert}")

    fun ongoing(): Notification {
        channel(ONGOING_CHANNEL, "Дежурство", NotificationManager.IMPORTANCE_LOW, withSound = false)
        return builder(ONGOING_CHANNEL)
            .setContentTitle("Дежурство включено")
            .setContentText("Терминал ждёт уведомления")
            .setOngoing(true)
            .build()
    }

    fun alert(notice: DutyNotice) {
        channel(ALERT_CHANNEL, "Уведомления дежурства", NotificationManager.IMPORTANCE_HIGH, withSound = true)
        @Suppress("DEPRECATION")
        val notification = builder(ALERT_CHANNEL)
            .setContentTitle(notice.title)
            .setContentText(notice.text)
            .setStyle(Notification.BigTextStyle().bigText(notice.text))
            .setSound(sound)
            .setAutoCancel(true)
            .build()
        // The notice id's hash is the notification id, so a notice posted again with the same id
        // replaces its alert instead of stacking.
        manager.notify(notice.id.hashCode(), notification)
    }

    @Suppress("DEPRECATION")
    private fun builder(channelId: String): Notification.Builder =
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, channelId) else Notification.Builder(context))
            .setSmallIcon(R.drawable.ic_duty_notice)

    private fun channel(id: String, name: String, importance: Int, withSound: Boolean) {
        // Channels exist only from Android 8; before it, the sound set on the builder applies.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(id, name, importance)
        if (withSound) {
            channel.setSound(sound, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
        } else {
            channel.setSound(null, null)
        }
        manager.createNotificationChannel(channel)
    }

    private companion object {
        const val ONGOING_CHANNEL = "duty_watch"
        const val ALERT_CHANNEL = "duty_alert"
    }
}
