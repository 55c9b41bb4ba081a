/*
 * Exposes the recipient-list screen state as a StateFlow. It loads from the repository when the
 * view model is created and reloads after each successful delete, and any failure becomes an error
 * message in the state.
 */
package com.melrorio.carrier.ui.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melrorio.carrier.data.StorefrontRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class RecipientsViewModel(
    private val repo: StorefrontRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(RecipientsUiState())
    val state: StateFlow<RecipientsUiState> = _state.asStateFlow()

    init { load() }

    fun load() {
        // Keeps the recipients already shown while loading and clears the old error first.
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            // Each result replaces the whole state, so success drops earlier errors and failure
            // empties the list.
            repo.recipients()
                .onSuccess { list ->
                    _state.value = RecipientsUiState(recipients = list, loading = false)
                }
                .onFailure { e ->
                    _state.value = RecipientsUiState(
                        loading = false,
                        error = "Couldn't load recipients: ${e.message}",
                    )
                }
        }
    }

    fun delete(id: Int) {
        viewModelScope.launch {
            // A failed delete keeps the current list and only sets the error.
            repo.deleteRecipient(id)
                .onSuccess { load() }
                .onFailure { e ->
                    _state.value = _state.value.copy(
                        error = "Couldn't delete: ${e.message}",
                    )
                }
        }
    }
}
