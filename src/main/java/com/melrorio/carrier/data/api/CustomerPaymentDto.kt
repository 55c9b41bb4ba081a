package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

/** Pago del cliente. */
@Serializable
data class CustomerPaymentDto(
    val provider: String? = null,
    val status: Int = 0,
    val amountCad: Double = 0.0,
    val completedAt: String? = null,
)
