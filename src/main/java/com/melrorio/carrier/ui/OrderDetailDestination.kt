/*
 * Shows one order's detail, chosen by the "code" argument. Back pops the stack, and confirming
 * pushes the confirm route built from that same code.
 */
package com.melrorio.carrier.ui

import android.annotation.SuppressLint
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.melrorio.carrier.ui.orderdetail.OrderDetailScreen

internal class OrderDetailDestination(private val navController: NavHostController) {

    @SuppressLint("UnusedContentLambdaTargetStateParameter")
    @Composable
    fun AnimatedContentScope.Content(
        entry: NavBackStackEntry,
    ) {
        // With no arguments or no "code" key this is empty, and that empty code also goes into the
        // confirm route.
        val code = entry.arguments?.getString("code").orEmpty()
        OrderDetailScreen(
            code = code,
            onBack = { navController.popBackStack() },
            onConfirm = { navController.navigate(Routes.confirm(code)) },
        )
    }
}
