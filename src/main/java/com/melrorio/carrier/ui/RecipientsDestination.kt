/*
 * Shows the saved recipients and turns a counter in this entry's saved state into the refresh
 * value that makes the list reload.
 */
package com.melrorio.carrier.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melrorio.carrier.ui.account.RecipientsScreen

/** Destinatarios; el formulario sube `recipientsRefresh` en esta entrada al guardar. */
internal class RecipientsDestination(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // getStateFlow creates the key at 0 if it is absent. Each time another screen writes a new
        // value under this entry's handle, the flow emits, this recomposes, and RecipientsScreen
        // sees a changed refresh.
        val refresh by entry.savedStateHandle.getStateFlow("recipientsRefresh", 0).collectAsStateWithLifecycle()
        RecipientsScreen(
            refresh = refresh,
            onBack = { navController.popBackStack() },
            onAdd = { navController.navigate(Routes.RECIPIENT_NEW) },
            onEdit = { id -> navController.navigate(Routes.recipientEdit(id)) },
        )
    }
}
