package com.melrorio.carrier.ui.cart

import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melrorio.carrier.auth.AuthManager
import com.melrorio.carrier.data.CartLine
import com.melrorio.carrier.data.CartRepository
import com.melrorio.carrier.push.PushRegistrar
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Drives the cart. Quantity changes go straight to the repository.
 * Checkout goes through sign-in (launching the auth UI if needed).
 */
class CartViewModel(
    private val cart: CartRepository,
    private val authManager: AuthManager,
    private val pushRegistrar: PushRegistrar,
) : ViewModel() {

    /** Lines and subtotal observed live from the repository. */
    val lines = cart.observeCart()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Starts at 0.0 until the repository emits; WhileSubscribed keeps the upstream alive 5 seconds
     * after the last collector leaves, so brief gaps do not restart it.
     */
    val subtotal = cart.observeSubtotal()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0.0)

    val isAuthorized = authManager.isAuthorized

    // Checkout flow
    private val _checkoutRequested = MutableStateFlow(false)
    val checkoutRequested: StateFlow<Boolean> = _checkoutRequested.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    fun inc(line: CartLine) = viewModelScope.launch { cart.setQty(line.kind, line.id, line.qty + 1) }
    /**
     * No lower bound is applied here; a quantity of 1 is sent as 0 and the repository decides what
     * that means.
     */
    fun dec(line: CartLine) = viewModelScope.launch { cart.setQty(line.kind, line.id, line.qty - 1) }
    fun remove(line: CartLine) = viewModelScope.launch { cart.remove(line.kind, line.id) }

    /** Tapped "Checkout". */
    fun requestCheckout() {
        _checkoutRequested.value = true
    }

    /**
     * Resets the one-shot request once the UI has acted on it, so it is not handled twice.
     */
    fun consumeCheckoutRequest() {
        _checkoutRequested.value = false
    }

    /** Builds the authorization intent. Caller launches it; results come via [onAuthResult]. */
    fun beginLogin(launch: (Intent) -> Unit) {
        _error.value = null
        // Building the intent is done in a coroutine, so a failure surfaces through error rather
        // than throwing to the caller.
        viewModelScope.launch {
            try {
                launch(authManager.buildAuthorizationIntent())
            } catch (e: Exception) {
                _error.value = "Couldn't reach sign-in: ${e.message ?: ""}"
            }
        }
    }

    /** Result of the auth UI activity. On success, register for push. */
    fun onAuthResult(data: Intent?) {
        // A null result clears the checkout request but leaves error untouched, so no message is
        // shown.
        if (data == null) {
            // No result data: cancel the checkout request.
            _checkoutRequested.value = false
            return
        }
        // The result is handled in a coroutine, so checkoutRequested stays true until the response
        // is processed; on success it is left set so checkout can continue.
        viewModelScope.launch {
            authManager.handleAuthorizationResponse(data)
                .onSuccess {
                    pushRegistrar.ensureRegistered()
                }
                .onFailure {
                    _checkoutRequested.value = false
                    _error.value = "Sign-in failed: ${it.message ?: "unknown error"}"
                }
        }
    }
}
