package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

/** Who receives a carrier's order, and where. */
@Serializable
data class RecipientDto(
    val name: String = "",
    val address: String = "",
    val phone: String? = null,
)
