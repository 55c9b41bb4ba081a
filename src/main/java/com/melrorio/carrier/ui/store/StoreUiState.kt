/*
 * Holds the store screen's state: the categories, the selected category, its products, whether any
 * combos exist, and loading and error status.
 */
package com.melrorio.carrier.ui.store

import com.melrorio.carrier.data.api.CategoryDto
import com.melrorio.carrier.data.api.ProductDto

data class StoreUiState(
    val categories: List<CategoryDto> = emptyList(),
    /** null = all categories */
    val selectedCategoryId: Int? = null,
    val products: List<ProductDto> = emptyList(),
    val hasCombos: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
)
