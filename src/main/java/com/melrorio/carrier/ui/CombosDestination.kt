/*
 * Routes the combo list: back pops the stack, and choosing a combo navigates to the route that
 * Routes.combo builds from its slug.
 */
package com.melrorio.carrier.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melrorio.carrier.ui.store.CombosScreen

/** Combos de la tienda. */
internal class CombosDestination(private val navController: NavHostController) {
    /**
     * The entry is ignored, since nothing here reads route arguments.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(@Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
        CombosScreen(
            onBack = { navController.popBackStack() },
            onCombo = { slug -> navController.navigate(Routes.combo(slug)) },
        )
    }
}
