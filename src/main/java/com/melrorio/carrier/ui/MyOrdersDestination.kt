/*
 * Lists the customer's orders; back pops the stack, and tapping an order navigates to
 * Routes.myOrder with that order's code.
 */
package com.melrorio.carrier.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melrorio.carrier.ui.account.MyOrdersScreen

/** Pedidos del cliente. */
internal class MyOrdersDestination(private val navController: NavHostController) {
    /**
     * The entry is ignored, since this route reads no arguments here.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(@Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
        MyOrdersScreen(
            onBack = { navController.popBackStack() },
            onOrder = { code -> navController.navigate(Routes.myOrder(code)) },
        )
    }
}
