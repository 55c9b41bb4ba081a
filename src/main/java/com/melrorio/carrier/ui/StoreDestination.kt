/*
 * Shows the catalog; choosing a product navigates to Routes.product with its id, and the combos
 * link goes to Routes.COMBOS.
 */
package com.melrorio.carrier.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melrorio.carrier.ui.store.StoreScreen

/** Tienda: catálogo con filtros por categoría. */
internal class StoreDestination(private val navController: NavHostController) {
    /**
     * The entry is ignored, and StoreScreen gets no back action of its own.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(@Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
        StoreScreen(
            onProduct = { id -> navController.navigate(Routes.product(id)) },
            onCombos = { navController.navigate(Routes.COMBOS) },
        )
    }
}
