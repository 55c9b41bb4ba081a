/*
 * Routes the account screen's four menu actions to navigation calls, keeping the NavHostController
 * out of the screen itself.
 */
package com.melrorio.carrier.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melrorio.carrier.ui.account.AccountScreen

/** Cuenta del usuario. */
internal class AccountDestination(private val navController: NavHostController) {
    /**
     * Receiver and parameter match Navigation Compose's composable content lambda; the entry goes
     * unused since this route reads no arguments.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(@Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
        AccountScreen(
            onMyOrders = { navController.navigate("myorders") },
            onRecipients = { navController.navigate("recipients") },
            onDeliveries = { navController.navigate("deliveries") },
            onSettings = { navController.navigate("settings") },
        )
    }
}
