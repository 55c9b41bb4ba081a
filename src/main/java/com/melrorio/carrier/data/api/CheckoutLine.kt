/*
 * Serializable checkout line item with an optional product or combo id and a required quantity.
 */
package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CheckoutLine(
    val productId: Int? = null,
    val comboId: Int? = null,
    val qty: Int,
)
