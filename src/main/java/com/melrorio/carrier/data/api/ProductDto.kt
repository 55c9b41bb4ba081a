/*
 * Carries one product's catalog, price and stock data as decoded by kotlinx.serialization.
 */
package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; absent fields take the empty, zero or null defaults below.
 */
@Serializable
data class ProductDto(
    val id: Int,
    val sku: String = "",
    val nameEs: String = "",
    val nameEn: String = "",
    val priceCad: Double = 0.0,
    val imageUrl: String? = null,
    val categoryId: Int = 0,
    val warehouseId: Int = 0,
    val stockQty: Int = 0,
)
