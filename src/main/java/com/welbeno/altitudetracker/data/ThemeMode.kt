package com.welbeno.altitudetracker.data

/** Farbschema der App: dem System folgen, hell oder dunkel. */
enum class ThemeMode {
    SYSTEM,
    LIGHT,
    DARK
}
