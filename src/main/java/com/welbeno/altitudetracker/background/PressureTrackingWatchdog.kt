/*
 * Keeps pressure tracking alive by restarting PressureTrackingService each time a one-shot alarm
 * fires and then arming the next alarm 30 minutes later, forming a self-renewing chain. schedule
 * starts the chain and cancel stops it; both rebuild the same PendingIntent, which is what lets
 * cancel find the alarm.
 */
package com.welbeno.altitudetracker.background

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock

class PressureTrackingWatchdog : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        PressureTrackingService.start(context.applicationContext)
        // setAndAllowWhileIdle fires only once, so without re-arming here the chain stops after
        // the first tick.
        schedule(context.applicationContext)
    }

    companion object {
        private const val ACTION_WATCHDOG = "com.welbeno.altitudetracker.WATCHDOG_TICK"
        private const val REQUEST_CODE = 4243
        /**
         * 30 × 60 × 1000 = 1,800,000 ms.
         */
        private const val INTERVAL_MS = 30 * 60 * 1000L

        fun schedule(context: Context) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pending = buildPendingIntent(context)
            // Elapsed realtime counts time spent asleep and ignores wall-clock changes, matching
            // ELAPSED_REALTIME_WAKEUP.
            val target = SystemClock.elapsedRealtime() + INTERVAL_MS

            // An equal PendingIntent replaces any alarm already pending, so repeated schedule
            // calls keep a single alarm.
            am.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                target,
                pending
            )
        }

        fun cancel(context: Context) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.cancel(buildPendingIntent(context))
        }

        private fun buildPendingIntent(context: Context): PendingIntent {
            val intent = Intent(context, PressureTrackingWatchdog::class.java).apply {
                action = ACTION_WATCHDOG
            }

            return PendingIntent.getBroadcast(
                context,
                REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
    }
}
