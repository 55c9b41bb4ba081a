/*
 * Serializable checkout payload of a recipient and its lines; locale and client fall back to
 * defaults when omitted.
 */
package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CheckoutRequest(
    val recipientId: Int,
    val lines: List<CheckoutLine>,
    val locale: String = "es",
    val client: String = "app",
)
