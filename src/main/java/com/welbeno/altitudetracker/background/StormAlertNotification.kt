/*
 * Posts a high-importance, auto-cancelling storm warning that shows the pressure change with one
 * decimal place.
 */
package com.welbeno.altitudetracker.background

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.welbeno.altitudetracker.R
import java.util.Locale

/** Posts the storm warning raised by [MeasurementWorker]. */
object StormAlertNotification {

    private const val CHANNEL_ID = "storm_alert"
    private const val NOTIFICATION_ID = 4242

    /**
     * deltaHpa is shown as given, formatted with Locale.US so the separator is a dot; for example,
     * -3.46 prints "-3.5". Every call uses the same ID, so a newer warning replaces the one still
     * shown.
     */
    fun show(context: Context, deltaHpa: Float) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Sturmwarnung", NotificationManager.IMPORTANCE_HIGH)
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Sturmwarnung")
            .setContentText(
                "Luftdruck fällt stark: ${String.format(Locale.US, "%.1f", deltaHpa)} hPa in 3 Stunden"
            )
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }
}
