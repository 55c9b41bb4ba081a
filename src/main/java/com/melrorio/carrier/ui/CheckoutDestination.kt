/*
 * Shows the checkout screen for a back-stack entry and turns its callbacks into navigation. The
 * entry's saved state is read as a flow, so a recipient id that another screen writes there before
 * popping back recomposes checkout with that id. Only positive ids are passed on.
 */
package com.melrorio.carrier.ui

import android.annotation.SuppressLint
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.melrorio.carrier.ui.checkout.CheckoutScreen

internal class CheckoutDestination(private val navController: NavHostController) {

    @SuppressLint("UnusedContentLambdaTargetStateParameter")
    @Composable
    fun AnimatedContentScope.Content(
        entry: NavBackStackEntry,
    ) {
        /* newRecipientId lo deja el formulario de destinatario al
         * guardar; -1 (o cualquier valor ≤ 0) significa que no hay
         * destinatario que preseleccionar. */
        val newRecipientId by entry.savedStateHandle
            .getStateFlow("newRecipientId", -1)
            .collectAsStateWithLifecycle()
        CheckoutScreen(
            newRecipientId = newRecipientId.takeIf { it > 0 },
            onAddRecipient = { navController.navigate("recipient/new") },
            onBack = { navController.popBackStack() },
            onDone = { navController.switchTab("store") },
            onViewOrder = { code ->
                navController.navigate(Routes.myOrder(code)) {
                    // Removes checkout itself from the back stack, so going back from the order
                    // screen does not return to a checkout that has already finished.
                    popUpTo("checkout") { inclusive = true }
                }
            },
        )
    }
}
