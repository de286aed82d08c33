/*
 * Renders a home-screen widget showing the current altitude, air pressure, pressure trend and,
 * when possible, sunrise and sunset. provideGlance gathers everything first: it reads stored
 * readings, replays them into a PressureHistoryBuffer to get a trend, looks up sun times from the
 * device's freshest last-known location, and reads the opacity and font-size preferences. It then
 * passes only plain values to WidgetContent. WidgetContent picks one of three layouts depending on
 * which values are null, using trendColor and formatDelta to turn the trend into colour and text.
 * Tapping anywhere on the widget opens MainActivity.
 */
package com.welbeno.altitudetracker.widget

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.LocationManager
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.welbeno.altitudetracker.MainActivity
import com.welbeno.altitudetracker.astro.SunCalculator
import com.welbeno.altitudetracker.data.AppDatabase
import com.welbeno.altitudetracker.data.PressureReading
import com.welbeno.altitudetracker.data.PressureRepository
import com.welbeno.altitudetracker.data.UserPreferences
import com.welbeno.altitudetracker.data.WidgetFontSize
import com.welbeno.altitudetracker.model.PressureTrend
import com.welbeno.altitudetracker.model.TrendDirection
import com.welbeno.altitudetracker.model.TrendSeverity
import com.welbeno.altitudetracker.sensor.PressureHistoryBuffer
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

class AltitudeWidget : GlanceAppWidget() {

    companion object {
        /**
         * 24-hour pattern with zero padding, so a sunrise at 6:05 in the morning shows as "06:05".
         * It is used for both the sunrise and sunset labels.
         */
        internal val TIME_FMT = DateTimeFormatter.ofPattern("HH:mm")
    }

    /**
     * All database, preference and location work happens here, before provideContent. The
     * composable therefore receives only ready values and does no I/O of its own.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val dao = AppDatabase.getInstance(context).pressureReadingDao()
        val repo = PressureRepository(dao)
        val readings = repo.getLastHours(3)
        // The last element of the list is treated as the newest reading. If the list is empty,
        // latest is null and the widget shows its waiting message.
        val latest: PressureReading? = readings.lastOrNull()

        // A trend needs at least two points. With zero or one reading, trend stays null, the arrow
        // falls back to "→" and trendColor gets nulls, which selects its grey-blue default.
        val trend: PressureTrend? = if (readings.size >= 2) {
            // A new buffer is built on every widget update, so the trend depends only on the
            // readings fed in here, added in list order.
            val buffer = PressureHistoryBuffer()
            readings.forEach { buffer.add(it.pressureHpa, it.timestampMs) }
            buffer.calculateTrend()
        } else null

        val sunTimes: Pair<LocalTime, LocalTime>? = getSunTimesOrNull(context)

        val prefs = UserPreferences.getInstance(context)
        val opacity = prefs.widgetOpacity.value
        val fontSize = prefs.getWidgetFontSize()
        // uiMode holds several flags, so only the night bits are masked out and compared. Any
        // value other than "night yes" gets the light background.
        val isSystemDark =
            (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
        val baseColor = if (isSystemDark) Color(0xFF161B22) else Color(0xFFFFFFFF)
        // Only the alpha channel comes from the preference. For example, an opacity alpha of 0.5
        // over the dark base gives a half-transparent dark background.
        val backgroundColor = baseColor.copy(alpha = opacity.alpha)

        provideContent {
            // toInt truncates the altitude rather than rounding, so 1234.9 m is shown as 1234.
            // trendDelta uses delta3h when present and otherwise falls back to delta1h.
            WidgetContent(
                altitudeM = latest?.altitudeMeters?.toInt(),
                pressureHpa = latest?.pressureHpa,
                trendArrow = trend?.arrow ?: "→",
                trendColor = trendColor(trend?.direction, trend?.severity),
                trendDelta = trend?.delta3h ?: trend?.delta1h,
                sunrise = sunTimes?.first,
                sunset = sunTimes?.second,
                backgroundColor = backgroundColor,
                altitudeFontSp = fontSize.altitudeSp,
                trendFontSp = fontSize.trendSp,
                secondaryFontSp = fontSize.secondarySp,
            )
        }
    }

    /**
     * Font sizes default to the MEDIUM preset, so the function can be called without preference
     * values. Null parameters hide their element instead of showing a placeholder.
     */
    @Composable
    internal fun WidgetContent(
        altitudeM: Int?,
        pressureHpa: Float?,
        trendArrow: String,
        trendColor: Color?,
        trendDelta: Float?,
        sunrise: LocalTime?,
        sunset: LocalTime?,
        backgroundColor: Color,
        altitudeFontSp: Int = WidgetFontSize.MEDIUM.altitudeSp,
        trendFontSp: Int = WidgetFontSize.MEDIUM.trendSp,
        secondaryFontSp: Int = WidgetFontSize.MEDIUM.secondarySp,
    ) {
        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .background(ColorProvider(backgroundColor))
                .cornerRadius(12.dp)
                .padding(horizontal = 12.dp, vertical = 6.dp)
                .clickable(actionStartActivity<MainActivity>()),
            contentAlignment = Alignment.Center,
        ) {
            // The branches are checked in order. A missing altitude wins even if sun times exist.
            // A missing sunrise or sunset gives the compact row, and only when all three are
            // present does the full row with sun times appear.
            when {
                altitudeM == null -> Text(
                    "Waiting for altitude data…",
                    style = TextStyle(color = ColorProvider(Color(0xFF888888)), fontSize = 13.sp),
                )
                // This compact layout is used when location permission is missing, no last-known
                // location exists, or the calculator returns no sunrise or sunset.
                sunrise == null || sunset == null -> Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "${altitudeM}m",
                        style = TextStyle(
                            fontSize = altitudeFontSp.sp,
                            fontWeight = FontWeight.Bold,
                            color = ColorProvider(Color(0xFF2196F3)),
                        ),
                    )
                    Spacer(modifier = GlanceModifier.width(10.dp))
                    // The pressure text and its trailing spacer are skipped together, so the gap
                    // before the arrow does not double up when pressure is null.
                    if (pressureHpa != null) {
                        Text(
                            "${pressureHpa.roundToInt()} hPa",
                            style = TextStyle(
                                fontSize = secondaryFontSp.sp,
                                color = ColorProvider(Color(0xFF888888)),
                            ),
                        )
                        Spacer(modifier = GlanceModifier.width(10.dp))
                    }
                    // When no trend colour is given, the arrow falls back to the same grey as the
                    // secondary text.
                    Text(
                        trendArrow,
                        style = TextStyle(
                            fontSize = trendFontSp.sp,
                            fontWeight = FontWeight.Bold,
                            color = ColorProvider(trendColor ?: Color(0xFF888888)),
                        ),
                    )
                    // The delta font is the trend size scaled by 11/18 using integer division. A
                    // trend size of 18 sp gives 11 sp, and 20 sp gives 220 / 18 = 12 sp.
                    if (trendDelta != null) {
                        Spacer(modifier = GlanceModifier.width(3.dp))
                        Text(
                            formatDelta(trendDelta),
                            style = TextStyle(
                                fontSize = (trendFontSp * 11 / 18).sp,
                                color = ColorProvider(Color(0xFF888888)),
                            ),
                        )
                    }
                }
                else -> Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "${altitudeM}m",
                        style = TextStyle(
                            fontSize = altitudeFontSp.sp,
                            fontWeight = FontWeight.Bold,
                            color = ColorProvider(Color(0xFF2196F3)),
                        ),
                    )
                    Spacer(modifier = GlanceModifier.width(12.dp))
                    Text(
                        "\u2605 ${sunrise.format(TIME_FMT)}",
                        style = TextStyle(
                            fontSize = secondaryFontSp.sp,
                            color = ColorProvider(Color(0xFFFF9800)),
                        ),
                    )
                    Spacer(modifier = GlanceModifier.width(8.dp))
                    Text(
                        "\u2606 ${sunset.format(TIME_FMT)}",
                        style = TextStyle(
                            fontSize = secondaryFontSp.sp,
                            color = ColorProvider(Color(0xFFFF5722)),
                        ),
                    )
                    Spacer(modifier = GlanceModifier.width(10.dp))
                    if (pressureHpa != null) {
                        Text(
                            "${pressureHpa.roundToInt()} hPa",
                            style = TextStyle(
                                fontSize = secondaryFontSp.sp,
                                color = ColorProvider(Color(0xFF888888)),
                            ),
                        )
                        Spacer(modifier = GlanceModifier.width(10.dp))
                    }
                    Text(
                        trendArrow,
                        style = TextStyle(
                            fontSize = trendFontSp.sp,
                            fontWeight = FontWeight.Bold,
                            color = ColorProvider(trendColor ?: Color(0xFF888888)),
                        ),
                    )
                    if (trendDelta != null) {
                        Spacer(modifier = GlanceModifier.width(3.dp))
                        Text(
                            formatDelta(trendDelta),
                            style = TextStyle(
                                fontSize = (trendFontSp * 11 / 18).sp,
                                color = ColorProvider(Color(0xFF888888)),
                            ),
                        )
                    }
                }
            }
        }
    }

    /**
     * Strong falling is tested before plain falling, so it gets the darker red. Rising is green
     * whatever its severity. Any other direction, or null, gets grey-blue.
     */
    internal fun trendColor(direction: TrendDirection?, severity: TrendSeverity?): Color = when {
        direction == TrendDirection.FALLING && severity == TrendSeverity.STRONG -> Color(0xFFB71C1C)
        direction == TrendDirection.FALLING -> Color(0xFFE57373)
        direction == TrendDirection.RISING -> Color(0xFF81C784)
        else -> Color(0xFF90A4AE)
    }

    /**
     * Zero and positive values get an explicit "+", while negatives keep the minus from
     * formatting. Locale.US keeps a dot as the decimal separator. For example, 2.04f gives "+2.0
     * hPa/3h" and 0f gives "+0.0 hPa/3h".
     */
    internal fun formatDelta(delta: Float): String {
        val prefix = if (delta >= 0f) "+" else ""
        return "$prefix${"%.1f".format(Locale.US, delta)} hPa/3h"
    }

    // Uses the most recent last-known location across all providers.
    private fun getSunTimesOrNull(context: Context): Pair<LocalTime, LocalTime>? {
        val hasFine = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        val hasCoarse = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        // Either fine or coarse permission is enough. With neither, no location is queried and the
        // widget falls back to the compact layout.
        if (!hasFine && !hasCoarse) return null

        // If the system returns no LocationManager, the result is null and no sun times are shown.
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        // Every provider is queried, including disabled ones. A SecurityException from one
        // provider drops only that provider. If no provider has a stored location, the function
        // returns null.
        val lastKnown = lm.allProviders
            .mapNotNull { provider ->
                try { lm.getLastKnownLocation(provider) } catch (_: SecurityException) { null }
            }
            .maxByOrNull { it.time }
            ?: return null

        // Sun times are computed for today's date in the device's default time zone, at the
        // last-known coordinates.
        val result = SunCalculator().calculate(
            lastKnown.latitude,
            lastKnown.longitude,
            ZonedDateTime.now(ZoneId.systemDefault()),
        )
        // Both times must be present. If either is null, the whole pair is null, which makes
        // WidgetContent use the compact layout.
        return if (result.sunrise != null && result.sunset != null) result.sunrise to result.sunset else null
    }
}
