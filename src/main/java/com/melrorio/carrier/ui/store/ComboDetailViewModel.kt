/*
 * Loads one combo by slug into observable screen state and adds that combo to the cart.
 * Construction starts the first load, and each result then replaces the whole state, so a failure
 * also drops a combo shown earlier. Adding works only once a combo has loaded.
 */
package com.melrorio.carrier.ui.store

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.melrorio.carrier.data.CartKind
import com.melrorio.carrier.data.CartRepository
import com.melrorio.carrier.data.StorefrontRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ComboDetailViewModel(
    private val repo: StorefrontRepository,
    private val cart: CartRepository,
    private val slug: String,
) : ViewModel() {
    private val _state = MutableStateFlow(ComboDetailUiState())
    val state: StateFlow<ComboDetailUiState> = _state.asStateFlow()

    init { load() }

    fun load() {
        // Keeps the current combo visible while the reload is in flight.
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            repo.combo(slug)
                .onSuccess { _state.value = ComboDetailUiState(combo = it, loading = false) }
                .onFailure { e -> _state.value = ComboDetailUiState(loading = false, error = "Couldn't load combo: ${e.message}") }
        }
    }

    fun addToCart(onAdded: () -> Unit) {
        // Without a loaded combo the call does nothing and onAdded never runs.
        val combo = _state.value.combo ?: return
        viewModelScope.launch {
            cart.add(
                kind = CartKind.COMBO,
                id = combo.id,
                slug = combo.slug,
                nameEs = combo.nameEs,
                nameEn = combo.nameEn,
                imageUrl = combo.imageUrl,
                unitPriceCad = combo.priceCad,
                addedAt = System.currentTimeMillis(),
            )
            // Runs only after cart.add returns inside the coroutine; if that call throws, the
            // callback is skipped.
            onAdded()
        }
    }
}
