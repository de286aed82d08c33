package com.welbeno.altitudetracker.model

/**
 * Single baro-delta sample.
 *
 * @property hpaChange Change in hPa.
 * @property actualPeriodMs Elapsed time for this sample in ms.
 */
data class DeltaSample(val hpaChange: Float, val actualPeriodMs: Long)
