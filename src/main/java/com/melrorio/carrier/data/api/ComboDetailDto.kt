/*
 * Holds one combo's details with Spanish and English text and its item list, decoded by
 * kotlinx.serialization.
 */
package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so decoding fails if id is absent; other absent fields take their
 * defaults.
 */
@Serializable
data class ComboDetailDto(
    val id: Int,
    val slug: String = "",
    val nameEs: String = "",
    val nameEn: String = "",
    val descriptionEs: String? = null,
    val descriptionEn: String? = null,
    val priceCad: Double = 0.0,
    val imageUrl: String? = null,
    val warehouseId: Int = 0,
    val items: List<ComboItemDto> = emptyList(),
)
