/*
 * Holds one product's details for kotlinx.serialization, with Spanish and English text, a price in
 * CAD, stock, and flat category and warehouse fields.
 */
package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

/**
 * Only id has no default, so decoding fails without it; any other missing field takes its default,
 * such as 0 stock or a null description.
 */
@Serializable
data class ProductDetailDto(
    val id: Int,
    val sku: String = "",
    val nameEs: String = "",
    val nameEn: String = "",
    val descriptionEs: String? = null,
    val descriptionEn: String? = null,
    val priceCad: Double = 0.0,
    val weightKg: Double? = null,
    val stockQty: Int = 0,
    val imageUrl: String? = null,
    val categoryId: Int = 0,
    val categorySlug: String? = null,
    val categoryNameEs: String? = null,
    val categoryNameEn: String? = null,
    val warehouseId: Int = 0,
    val warehouseName: String? = null
)
