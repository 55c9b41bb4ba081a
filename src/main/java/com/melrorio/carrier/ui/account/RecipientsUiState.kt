/*
 * Recipient list screen state; it starts loading, with no recipients and no error.
 */
package com.melrorio.carrier.ui.account

import com.melrorio.carrier.data.api.CustomerRecipientDto

data class RecipientsUiState(
    val recipients: List<CustomerRecipientDto> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
)
