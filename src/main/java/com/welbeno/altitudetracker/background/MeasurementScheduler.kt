/*
 * Registers a unique periodic background job that runs MeasurementWorker every 15 minutes while
 * the battery is not low, and cancels that same job by its name.
 */
package com.welbeno.altitudetracker.background

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object MeasurementScheduler {

    internal const val WORK_NAME = "altitude_tracker_measurement"
    private const val INTERVAL_MINUTES = 15L

    fun schedule(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiresBatteryNotLow(true)
            .build()

        val request = PeriodicWorkRequestBuilder<MeasurementWorker>(
            INTERVAL_MINUTES, TimeUnit.MINUTES
        ).setConstraints(constraints).build()

        // KEEP leaves an already enqueued job with this name untouched, so calling schedule
        // repeatedly does not restart the 15-minute cycle.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
    }
}
