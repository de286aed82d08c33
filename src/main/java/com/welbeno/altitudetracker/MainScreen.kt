package com.welbeno.altitudetracker

/** Top-level screens in the app-wide shell. */
enum class MainScreen {
    /** Main dashboard screen. */
    Main,

    /** App-wide settings screen. */
    Settings,

    /** Legal and attribution text. */
    Legal,
}
