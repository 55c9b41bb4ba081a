/*
 * Serializable body: subject and display name are required, while phone and warehouse id default
 * to null.
 */
package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CarrierUpsertBody(
    val authSubject: String,
    val displayName: String,
    val phone: String? = null,
    val warehouseId: Int? = null,
)
