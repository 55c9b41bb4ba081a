package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

/**
 * Every field is nullable and defaults to null, so JSON that omits or nulls any key still decodes.
 */
@Serializable
data class CustomerOrderRecipientDto(
    val fullName: String? = null,
    val phone: String? = null,
    val nationalId: String? = null,
    val addressLine: String? = null,
    val notes: String? = null,
    val city: OrderCityDto? = null,
)
