/*
 * Screen state for one combo: its data, loading flag and error.
 */
package com.melrorio.carrier.ui.store

import com.melrorio.carrier.data.api.ComboDetailDto

data class ComboDetailUiState(val combo: ComboDetailDto? = null, val loading: Boolean = true, val error: String? = null)
