/*
 * Shows the orders list: picking an order pushes the route built from its code, and the avatar
 * opens settings. The entry itself is never read.
 */
package com.melrorio.carrier.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.melrorio.carrier.ui.orders.OrdersScreen

internal class OrdersDestination(private val navController: NavHostController) {

    @Composable
    fun AnimatedContentScope.Content(
        entry: NavBackStackEntry,
    ) {
        OrdersScreen(
            onOrder = { code -> navController.navigate(Routes.order(code)) },
            onAvatar = { navController.navigate("settings") },
        )
    }
}
