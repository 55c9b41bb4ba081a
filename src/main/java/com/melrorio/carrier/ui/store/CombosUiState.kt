/*
 * Screen state for the combo list: items, loading flag and error.
 */
package com.melrorio.carrier.ui.store

import com.melrorio.carrier.data.api.ComboDto

data class CombosUiState(val combos: List<ComboDto> = emptyList(), val loading: Boolean = true, val error: String? = null)
