package com.melrorio.carrier.ui.checkout

/** Checkout progress: idle until the order posts, then a hosted pay redirect, or a completed
 *  order. */
sealed interface CheckoutPhase {
    data object Idle : CheckoutPhase
    /**
     * Carries the order code so refreshPaymentStatus can re-fetch the order after the hosted page.
     */
    data class Redirect(val url: String, val code: String) : CheckoutPhase
    data class Done(val code: String, val total: Double) : CheckoutPhase
}
