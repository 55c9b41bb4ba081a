package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

/** Partial update for an existing carrier. Every field is optional. */
@Serializable
data class CarrierPatchBody(
    val displayName: String? = null,
    val phone: String? = null,
    val warehouseId: Int? = null,
    val active: Boolean? = null,
)
