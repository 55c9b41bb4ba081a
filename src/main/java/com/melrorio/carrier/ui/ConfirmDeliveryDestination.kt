package com.melrorio.carrier.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melrorio.carrier.ui.confirm.ConfirmDeliveryScreen

/** Confirmación de entrega con el código recibido como argumento de navegación. */
internal class ConfirmDeliveryDestination(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // A missing argument bundle or "code" key yields an empty string, so the screen always
        // receives a non-null code.
        val code = entry.arguments?.getString("code").orEmpty()
        // Done pops back to "deliveries" and keeps it on the stack, dropping every screen above
        // it; Back pops only this screen.
        ConfirmDeliveryScreen(
            code = code,
            onDone = { navController.popBackStack("deliveries", inclusive = false) },
            onBack = { navController.popBackStack() },
        )
    }
}
