/*
 * Builds the composable that draws the altitude widget: it reduces an optional pressure reading,
 * trend and sunrise/sunset pair to plain values and passes them, with the background colour and
 * font sizes, to widget.WidgetContent. Every input may be null. Each missing piece becomes a null
 * argument, except the trend arrow, which gets a default.
 */
package com.welbeno.altitudetracker.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.welbeno.altitudetracker.data.PressureReading
import com.welbeno.altitudetracker.data.WidgetFontSize
import com.welbeno.altitudetracker.model.PressureTrend
import com.welbeno.altitudetracker.model.TrendDirection
import java.time.LocalTime

internal class ProvideGlanceLambda(
    @JvmField val widget: AltitudeWidget,
    @JvmField val latest: PressureReading?,
    @JvmField val trend: PressureTrend?,
    @JvmField val sunTimes: Pair<LocalTime, LocalTime>?,
    @JvmField val bgColor: Long,
    @JvmField val fontSize: WidgetFontSize,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // toInt truncates toward zero, so 1520.9 m is shown as 1520.
        val altitudeM = latest?.altitudeMeters?.toInt()
        val pressureHpa = latest?.pressureHpa
        val trendArrow = trend?.let {
            when (it.direction) {
                TrendDirection.RISING -> "↑"
                TrendDirection.FALLING -> "↓"
                TrendDirection.STABLE -> "→"
            }
        }
        val trendColor: Color? = trend?.let {
            widget.trendColor(it.direction, it.severity)
        }
        // Prefers the 3-hour change and uses the 1-hour change only when the 3-hour value is null.
        // Both are null when there is no trend.
        val trendDelta = trend?.delta3h ?: trend?.delta1h
        val sunrise = sunTimes?.first
        val sunset = sunTimes?.second

        // With no trend, the arrow falls back to "→", while its colour and delta stay null.
        widget.WidgetContent(
            altitudeM, pressureHpa, trendArrow ?: "→", trendColor, trendDelta,
            sunrise, sunset,
            Color(bgColor), fontSize.altitudeSp, fontSize.trendSp, fontSize.secondarySp,
        )
    }
}
