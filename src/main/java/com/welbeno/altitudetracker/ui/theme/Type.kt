package com.welbeno.altitudetracker.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import com.welbeno.altitudetracker.R

// Typography
val Fraunces = FontFamily(
    Font(R.font.fraunces_bold, FontWeight.Bold, FontStyle.Normal),
    Font(R.font.fraunces_italic, FontWeight.Normal, FontStyle.Italic)
)
