/*
 * Holds admin sales and stock statistics; every field has a default, so JSON missing any key still
 * decodes to zero or empty values.
 */
package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

@Serializable
data class AdminStatsDto(
    val itemsSold: Int = 0,
    val revenueCad: Double = 0.0,
    val ordersByStatus: List<StatusCountDto> = emptyList(),
    val lowStockCount: Int = 0,
    val lowStockThreshold: Int = 0,
)
