/*
 * Loads one product by id into a state flow as soon as the view model is built, and lets the
 * screen add that product to the cart. Both load and addToCart run their repository calls in the
 * view-model scope. addToCart can only work after load has put a product into the state.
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

class ProductDetailViewModel(
    private val repo: StorefrontRepository,
    private val cart: CartRepository,
    private val productId: Int,
) : ViewModel() {

    private val _state = MutableStateFlow(ProductDetailUiState())
    val state: StateFlow<ProductDetailUiState> = _state.asStateFlow()

    init {
        load()
    }

    fun addToCart(onAdded: () -> Unit) {
        // Returns without calling onAdded while no product is loaded, such as during loading or
        // after a failed load.
        val product = _state.value.product ?: return
        viewModelScope.launch {
            cart.add(
                kind = CartKind.PRODUCT,
                id = product.id,
                slug = product.categorySlug,
                nameEs = product.nameEs,
                nameEn = product.nameEn,
                imageUrl = product.imageUrl,
                unitPriceCad = product.priceCad,
                addedAt = System.currentTimeMillis(),
            )
            // Runs only after cart.add returns without throwing.
            onAdded()
        }
    }

    fun load() {
        // Copying keeps any product already shown visible while it reloads.
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            // Both branches replace the whole state, so a failure also drops a product loaded
            // earlier.
            repo.product(productId)
                .onSuccess { product ->
                    _state.value = ProductDetailUiState(product = product, loading = false)
                }
                .onFailure { e ->
                    _state.value = ProductDetailUiState(
                        loading = false,
                        error = "Couldn't load product: ${e.message}",
                    )
                }
        }
    }
}
