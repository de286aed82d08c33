/*
 * Hooks the Glance widget into the platform's app-widget broadcasts by handing the receiver an
 * AltitudeWidget instance.
 */
package com.welbeno.altitudetracker.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** Registers [AltitudeWidget] with the launcher. */
class AltitudeWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = AltitudeWidget()
}
