/*
 * Screen state for one product: its data, loading flag and error.
 */
package com.melrorio.carrier.ui.store

import com.melrorio.carrier.data.api.ProductDetailDto

data class ProductDetailUiState(val product: ProductDetailDto? = null, val loading: Boolean = true, val error: String? = null)
