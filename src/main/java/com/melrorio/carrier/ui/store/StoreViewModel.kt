package com.melrorio.carrier.ui.store

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melrorio.carrier.data.StorefrontRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class StoreViewModel(
    private val repo: StorefrontRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(StoreUiState())
    val state: StateFlow<StoreUiState> = _state.asStateFlow()

    init {
        loadCategories()
        loadCombos()
        loadProducts(null)
    }

    /**
     * A failure is ignored, leaving the category list empty with no error shown.
     */
    private fun loadCategories() {
        viewModelScope.launch {
            repo.categories()
                .onSuccess { cats -> _state.value = _state.value.copy(categories = cats) }
        }
    }

    /**
     * A failure leaves hasCombos false, so the combos entry simply stays hidden.
     */
    private fun loadCombos() {
        viewModelScope.launch {
            repo.combos()
                .onSuccess { combos ->
                    _state.value = _state.value.copy(hasCombos = combos.isNotEmpty())
                }
        }
    }

    /**
     * Passing null selects all categories.
     */
    fun selectCategory(id: Int?) {
        // Reselecting the current category does not refetch; retry() is the way to reload it.
        if (id == _state.value.selectedCategoryId) return
        _state.value = _state.value.copy(selectedCategoryId = id)
        loadProducts(id)
    }

    /** Reloads the categories and combos too: a failed first load leaves them missing. */
    fun retry() { loadCategories(); loadCombos(); loadProducts(_state.value.selectedCategoryId) }

    private fun loadProducts(categoryId: Int?) {
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            // Requests are not cancelled on a new selection; a response for a category that is no
            // longer selected is dropped, so it can't overwrite the products of the later one.
            val result = repo.products(categoryId)
            if (categoryId != _state.value.selectedCategoryId) return@launch
            result
                .onSuccess { products ->
                    _state.value = _state.value.copy(products = products, loading = false)
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(
                        loading = false,
                        error = "Couldn't load products: ${e.message}",
                    )
                }
        }
    }
}
