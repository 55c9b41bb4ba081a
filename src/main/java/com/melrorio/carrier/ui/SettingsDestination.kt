/*
 * Shows the settings screen, whose back action pops this entry to reveal the screen beneath.
 */
package com.melrorio.carrier.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melrorio.carrier.ui.settings.SettingsScreen

/** Ajustes. */
internal class SettingsDestination(private val navController: NavHostController) {
    /**
     * Takes no route arguments, so the entry is ignored.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(@Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
        SettingsScreen(onBack = { navController.popBackStack() })
    }
}
