package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

/** Body to create or update a delivery recipient. */
@Serializable
data class RecipientUpsertRequest(
    val fullName: String,
    val phone: String,
    val nationalId: String? = null,
    val cityId: Int,
    val addressLine: String,
    val notes: String? = null,
)
