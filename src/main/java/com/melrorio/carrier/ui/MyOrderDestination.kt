/*
 * Opens one customer order from the back-stack entry's "code" argument, with back popping the
 * stack.
 */
package com.melrorio.carrier.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melrorio.carrier.ui.account.MyOrderScreen

/** Un pedido del cliente, por código. */
internal class MyOrderDestination(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // A missing arguments bundle or "code" key yields an empty code, which still reaches
        // MyOrderScreen unchanged.
        MyOrderScreen(code = entry.arguments?.getString("code").orEmpty(), onBack = { navController.popBackStack() })
    }
}
