/*
 * Fetches the combo list into observable state, starting at construction; load() can be called
 * again to retry.
 */
package com.melrorio.carrier.ui.store

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.melrorio.carrier.data.StorefrontRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CombosViewModel(
    private val repo: StorefrontRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(CombosUiState())
    val state: StateFlow<CombosUiState> = _state.asStateFlow()

    init { load() }

    fun load() {
        // Combos already listed stay visible while reloading; only the flag and error reset.
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            repo.combos()
                .onSuccess { _state.value = CombosUiState(combos = it, loading = false) }
                .onFailure { e -> _state.value = CombosUiState(loading = false, error = "Couldn't load combos: ${e.message}") }
        }
    }
}
