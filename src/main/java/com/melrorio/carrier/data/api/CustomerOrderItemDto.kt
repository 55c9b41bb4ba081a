/*
 * Serializable order line that refers to a product or combo by nullable id, with Spanish and
 * English name snapshots and CAD amounts.
 */
package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

/**
 * Missing fields decode to their defaults: qty 1, prices 0.0, and ids and names null.
 */
@Serializable
data class CustomerOrderItemDto(
    val productId: Int? = null,
    val comboId: Int? = null,
    val snapshotNameEs: String? = null,
    val snapshotNameEn: String? = null,
    val unitPriceCad: Double = 0.0,
    val qty: Int = 1,
    val lineTotalCad: Double = 0.0,
)
