/*
 * Shows the detail screen for one combo, chosen by the entry's "slug" argument. Back pops the
 * stack, and buy-now switches to the cart tab.
 */
package com.melrorio.carrier.ui

import android.annotation.SuppressLint
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.melrorio.carrier.ui.store.ComboDetailScreen

internal class ComboDetailDestination(private val navController: NavHostController) {

    @SuppressLint("UnusedContentLambdaTargetStateParameter")
    @Composable
    fun AnimatedContentScope.Content(
        entry: NavBackStackEntry,
    ) {
        // If the bundle or the key is missing, the slug is empty rather than null.
        val slug = entry.arguments?.getString("slug").orEmpty()
        ComboDetailScreen(
            slug = slug,
            onBack = { navController.popBackStack() },
            onBuyNow = { navController.switchTab("cart") },
        )
    }
}
