/*
 * Sign-in state for the account screen, backed by AuthManager. Login is split into two calls:
 * beginLogin obtains the authorization intent for the caller to start, and onAuthResult processes
 * the returned intent. After a successful result, the email is refreshed and push registration
 * runs. Failures are written to error as text.
 */
package com.melrorio.carrier.ui.account

import android.content.Intent

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.melrorio.carrier.auth.AuthManager
import com.melrorio.carrier.push.PushRegistrar

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AccountViewModel(
    private val authManager: AuthManager,
    private val pushRegistrar: PushRegistrar,
) : ViewModel() {
    val isAuthorized: StateFlow<Boolean> = authManager.isAuthorized

    /**
     * This is read once at construction and changes only after a successful sign-in or a logout.
     */
    private val _email = MutableStateFlow(authManager.email())
    val email: StateFlow<String?> = _email.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    fun isCarrier(): Boolean = authManager.isCarrier

    /** Builds the authorization intent and hands it to [launch]. */
    fun beginLogin(launch: (Intent) -> Unit) {
        _error.value = null
        viewModelScope.launch {
            try {
                // An exception from building the intent or from the launch callback itself is
                // reported the same way.
                launch(authManager.buildAuthorizationIntent())
            } catch (e: Exception) {
                _error.value = "Couldn't reach sign-in: " + (e.message ?: "")
            }
        }
    }

    fun onAuthResult(data: Intent?) {
        // A null result is ignored without setting an error.
        if (data == null) return
        viewModelScope.launch {
            val r = authManager.handleAuthorizationResponse(data)
            if (r.isSuccess) {
                _email.value = authManager.email()
                pushRegistrar.ensureRegistered()
            } else {
                _error.value = "Sign-in failed: " + (r.exceptionOrNull()?.message ?: "unknown error")
            }
        }
    }

    fun logout() {
        authManager.logout()
        _email.value = null
    }
}
