/*
 * Draws the widget body as a centred column. The first row holds the altitude, then either a
 * coloured trend arrow with a secondary text or the bare pressure. An optional second row shows
 * sunrise and sunset. Every value is captured in the constructor and only formatted here. Missing
 * values turn into placeholders or cause their element to be left out, so the layout never fails
 * on null input.
 */
package com.welbeno.altitudetracker.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.height
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import java.time.LocalTime
import java.util.Locale

internal class WidgetContentLambda(
    private val sunrise: LocalTime?,
    private val sunset: LocalTime?,
    private val altitudeM: Int?,
    private val altitudeFontSp: Int,
    private val trendArrow: String?,
    private val trendFontSp: Int,
    private val trendColor: Color?,
    private val trendDelta: Float?,
    private val pressureHpa: Float?,
    private val secondaryFontSp: Int,
    private val widget: AltitudeWidget,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = GlanceModifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null altitude shows "-- m" rather than an empty row, so the main row always
                // has text.
                Text(
                    text = altitudeM?.let { "$it m" } ?: "-- m",
                    style = TextStyle(
                        color = GlanceTheme.colors.onSurface,
                        fontSize = altitudeFontSp.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )

                // The arrow branch decides what follows the altitude. If there is no arrow, only
                // the pressure can follow it.
                if (trendArrow != null) {
                    Spacer(modifier = GlanceModifier.width(10.dp))
                    // With no trend colour, the arrow uses the theme's primary colour.
                    val arrowColorProvider = trendColor?.let { ColorProvider(it) }
                    Text(
                        text = trendArrow,
                        style = TextStyle(
                            color = arrowColorProvider ?: GlanceTheme.colors.primary,
                            fontSize = trendFontSp.sp,
                            fontWeight = FontWeight.Bold,
                        ),
                    )
                    Spacer(modifier = GlanceModifier.width(3.dp))
                    // Falls back from delta to pressure to an empty string. For example, a null
                    // delta with 1013.4 hPa gives "1013 hPa". Locale.US keeps ASCII digits
                    // whatever the device locale is. The empty string still leaves the 3 dp spacer
                    // in place.
                    val pressureText = trendDelta?.let { delta ->
                        widget.formatDelta(delta)
                    } ?: pressureHpa?.let { "%.0f hPa".format(Locale.US, it) } ?: ""
                    Text(
                        text = pressureText,
                        style = TextStyle(
                            color = GlanceTheme.colors.onSurfaceVariant,
                            fontSize = secondaryFontSp.sp,
                        ),
                    )
                } else {
                    // When the pressure is null, both the spacer and the text are skipped, so the
                    // altitude stands alone.
                    pressureHpa?.let {
                        Spacer(modifier = GlanceModifier.width(10.dp))
                        Text(
                            text = "%.0f hPa".format(Locale.US, it),
                            style = TextStyle(
                                color = GlanceTheme.colors.onSurfaceVariant,
                                fontSize = secondaryFontSp.sp,
                            ),
                        )
                    }
                }
            }

            // The row appears if either time is known. A missing time is shown as "–", for example
            // "☀↑06:12  ☀↓–".
            if (sunrise != null || sunset != null) {
                Spacer(modifier = GlanceModifier.height(2.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val sr = sunrise?.format(AltitudeWidget.TIME_FMT) ?: "–"
                    val ss = sunset?.format(AltitudeWidget.TIME_FMT) ?: "–"
                    Text(
                        text = "☀↑$sr  ☀↓$ss",
                        style = TextStyle(
                            color = GlanceTheme.colors.secondary,
                            fontSize = (secondaryFontSp - 2).coerceAtLeast(8).sp,
                        ),
                    )
                }
            }
        }
    }
}
