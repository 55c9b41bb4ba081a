/*
 * Serializable record of one inventory item; any field missing from the decoded input takes its
 * default.
 */
package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

@Serializable
data class InventoryItemDto(
    val id: Int = 0,
    val sku: String = "",
    val nameEs: String? = null,
    val nameEn: String? = null,
    val warehouseId: Int? = null,
    val stockQty: Int = 0,
    val lowStock: Boolean = false,
)
