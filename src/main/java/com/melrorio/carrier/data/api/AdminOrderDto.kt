/*
 * Serializable data record that kotlinx.serialization fills from decoded input; it has no
 * behaviour beyond data class equality and copying.
 */
package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

/**
 * Only code is required; any other field missing from the input falls back to its zero or null
 * default.
 */
@Serializable
data class AdminOrderDto(
    val id: Int = 0,
    val code: String,
    val status: Int = 0,
    val totalCad: Double = 0.0,
    val createdAt: String? = null,
    val paidAt: String? = null,
    val deliveredAt: String? = null,
    val itemCount: Int = 0,
    val carrierId: Int? = null,
    val carrierName: String? = null,
)
