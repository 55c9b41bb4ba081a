/*
 * Admin hub: each of its three section actions navigates to that section's admin route, pushing it
 * above this entry.
 */
package com.melrorio.carrier.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melrorio.carrier.ui.admin.AdminHomeScreen

/** Inicio de administración. */
internal class AdminHomeDestination(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(@Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
        // Since navigate pushes, this hub stays beneath each section and a pop returns here.
        AdminHomeScreen(
            onOrders = { navController.navigate("admin/orders") },
            onInventory = { navController.navigate("admin/inventory") },
            onCarriers = { navController.navigate("admin/carriers") },
        )
    }
}
