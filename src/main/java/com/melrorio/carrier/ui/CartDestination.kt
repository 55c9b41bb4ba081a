/*
 * Connects the cart screen to navigation: checkout pushes its route, and the store action hands
 * "store" to switchTab.
 */
package com.melrorio.carrier.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melrorio.carrier.ui.cart.CartScreen

/** Carrito. */
internal class CartDestination(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(@Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
        // Checkout stays on top of the cart, so back returns here.
        CartScreen(
            onCheckout = { navController.navigate("checkout") },
            onGoToStore = { navController.switchTab("store") },
        )
    }
}
