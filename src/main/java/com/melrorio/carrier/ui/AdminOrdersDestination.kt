/*
 * Shows the order admin screen, whose back action pops this entry.
 */
package com.melrorio.carrier.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melrorio.carrier.ui.admin.AdminOrdersScreen

/** Gestión de pedidos (administración). */
internal class AdminOrdersDestination(private val navController: NavHostController) {
    /**
     * Extension operator on AnimatedContentScope so it can be called from within a composable
     * route block.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(@Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
        AdminOrdersScreen(onBack = { navController.popBackStack() })
    }
}
