package com.melrorio.carrier.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Brand = Color(0xFF1B6B3A)

/** The app's Material 3 theme: brand green on the system's light or dark scheme. */
@Composable
fun MelrorioCarrierTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme(primary = Color(0xFF8BD5A0)) else lightColorScheme(primary = Brand),
        content = content,
    )
}
