package com.melrorio.carrier.data.db

import androidx.room.Entity

/**
 * A cart line, keyed by (kind, refId) so adding the same item again
 * changes its quantity instead of duplicating a row.
 */
@Entity(
    tableName = "cart_items",
    primaryKeys = ["kind", "refId"],
)
/**
 * addedAt gives the newest-first order of the cart list.
 */
data class CartItemEntity(
    val kind: String,
    val refId: Int,
    val slug: String?,
    val nameEs: String,
    val nameEn: String,
    val imageUrl: String?,
    val unitPriceCad: Double,
    val qty: Int,
    val addedAt: Long,
)
