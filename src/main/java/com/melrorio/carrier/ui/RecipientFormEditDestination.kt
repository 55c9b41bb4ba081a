/*
 * Shows the recipient form for editing the recipient whose id comes from the entry's arguments. On
 * save it bumps a counter in the previous entry's saved state before popping. At that point the
 * entry below is still the previous one, and it can reload when the counter changes.
 */
package com.melrorio.carrier.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.melrorio.carrier.ui.checkout.RecipientFormScreen

internal class RecipientFormEditDestination(private val navController: NavHostController) {

    @Composable
    fun AnimatedContentScope.Content(
        entry: NavBackStackEntry,
    ) {
        val id = entry.arguments?.getInt("id")
        RecipientFormScreen(
            onBack = { navController.popBackStack() },
            onSaved = { _ ->
                /* Propaga al listado padre una sola cosa: el counter
                 * `recipientsRefresh`. */
                val saved = navController.previousBackStackEntry?.savedStateHandle
                if (saved != null) {
                    // Example: a missing value reads as 0 and becomes 1, and a stored 3 becomes 4.
                    saved["recipientsRefresh"] = (saved.get<Int?>("recipientsRefresh") ?: 0) + 1
                }
                navController.popBackStack()
            },
            editingId = id,
        )
    }
}
