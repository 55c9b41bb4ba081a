package com.melrorio.carrier.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.melrorio.carrier.ui.checkout.RecipientFormScreen

internal class RecipientFormNewDestination(private val navController: NavHostController) {

    @Composable
    fun AnimatedContentScope.Content(
        entry: NavBackStackEntry,
    ) {
        // If there is no previous entry nothing is written, but the form still pops.
        RecipientFormScreen(
            onBack = { navController.popBackStack() },
            onSaved = { newId ->
                /* Devuelve el id del destinatario recién creado a la
                 * entrada anterior del back-stack vía SavedStateHandle. */
                val saved = navController.previousBackStackEntry?.savedStateHandle
                if (saved != null) {
                    // Written before popBackStack so the previous entry already holds the id when
                    // it becomes visible again.
                    saved["newRecipientId"] = newId
                    /* Incrementa el contador `recipientsRefresh` de la
                     * entrada anterior para que recargue la lista. */
                    saved["recipientsRefresh"] = (saved.get<Int?>("recipientsRefresh") ?: 0) + 1
                }
                navController.popBackStack()
            },
        )
    }
}
