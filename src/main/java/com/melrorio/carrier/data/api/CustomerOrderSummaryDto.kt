package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

/** Resumen de una orden del cliente. */
@Serializable
data class CustomerOrderSummaryDto(
    val id: Int = 0,
    val code: String = "",
    val status: Int = 0,
    val totalCad: Double = 0.0,
    val createdAt: String? = null,
)
