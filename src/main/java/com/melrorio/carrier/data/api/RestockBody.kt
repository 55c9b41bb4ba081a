/*
 * Serializable restock payload with a product id, a quantity and an optional note.
 */
package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RestockBody(
    val productId: Int,
    val qty: Int,
    val note: String? = null,
)
