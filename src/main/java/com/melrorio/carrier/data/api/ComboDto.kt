/*
 * Carries one combo record decoded by kotlinx.serialization, where only id must be present in the
 * input.
 */
package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

/**
 * Absent keys take their defaults, so a missing price or warehouse reads as zero instead of
 * failing decoding.
 */
@Serializable
data class ComboDto(
    val id: Int,
    val slug: String = "",
    val nameEs: String = "",
    val nameEn: String = "",
    val descriptionEs: String? = null,
    val descriptionEn: String? = null,
    val priceCad: Double = 0.0,
    val imageUrl: String? = null,
    val warehouseId: Int = 0,
)
