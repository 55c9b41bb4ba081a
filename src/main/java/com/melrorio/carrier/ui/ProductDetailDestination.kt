/*
 * Shows one product from the entry's integer "id" argument; back pops the stack, and Buy now hands
 * off through switchTab with "cart" rather than a plain navigate.
 */
package com.melrorio.carrier.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melrorio.carrier.ui.store.ProductDetailScreen

/** Detalle de producto; Buy now lleva a la pestaña del carrito. */
internal class ProductDetailDestination(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // A missing arguments bundle, or no "id" in it, gives product id 0.
        ProductDetailScreen(
            productId = entry.arguments?.getInt("id") ?: 0,
            onBack = { navController.popBackStack() },
            onBuyNow = { navController.switchTab("cart") },
        )
    }
}
