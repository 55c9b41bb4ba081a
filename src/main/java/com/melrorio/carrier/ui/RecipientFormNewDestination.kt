package com.melrorio.carrier.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.melrorio.carrier.ui.checkout.RecipientFormScreen

internal class RecipientFormNewDestination(private val navController: NavHostController) {

    @Composable
    fun AnimatedContentScope.Content(
        it: NavBackStackEntry,
    ) {
        // If there is no previous entry nothing is written, but the form still pops.
        RecipientFormScreen(
            onBack = { navController.popBackStack() },
            onSaved = { newId ->
                /* Devuelve el id del destinatario recién creado a la
                 * entrada anterior del back-stack vía SavedStateHandle. */
                val prev = navController.previousBackStackEntry
                val saved = prev?.savedStateHandle
                if (saved != null) {
                    // Written before popBackStack so the previous entry already holds the id when
                    // it becomes visible again.
                    saved["newRecipientId"] = newId
                    /* Incrementa el contador `recipientsRefresh` de la
                     * entrada anterior para que recargue la lista. */
                    val refresh = (saved.get<Int?>("recipientsRefresh") ?: 0) + 1
                    saved["recipientsRefresh"] = refresh
                }
                navController.popBackStack()
            },
        )
    }
}
