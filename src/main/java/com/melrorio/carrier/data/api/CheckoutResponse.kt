/*
 * Checkout reply decoded with kotlinx.serialization; fields missing from the payload take these
 * defaults.
 */
package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CheckoutResponse(
    val code: String = "",
    val status: Int = 0,
    val totalCad: Double = 0.0,
    val redirectUrl: String? = null,
)
