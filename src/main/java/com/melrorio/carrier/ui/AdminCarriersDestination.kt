/*
 * Shows the carrier admin screen, wiring its back action to pop the current back-stack entry.
 */
package com.melrorio.carrier.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melrorio.carrier.ui.admin.AdminCarriersScreen

/** Gestión de transportistas (administración). */
internal class AdminCarriersDestination(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(@Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
        // Back removes only this entry, revealing the entry beneath it.
        AdminCarriersScreen(onBack = { navController.popBackStack() })
    }
}
