package com.melrorio.carrier.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Cached order. Recipient and items are kept as JSON text, next to the
 * scalar status and timestamps.
 */
@Entity(tableName = "carrier_orders")
data class OrderEntity(
    @PrimaryKey val code: String,
    val status: Int,
    val totalCad: Double,
    val createdAt: String?,
    val assignedAt: String?,
    val deliveredAt: String?,
    val mine: Boolean,                 // assigned to the current driver
    val recipientJson: String?,
    val itemsJson: String,
    val updatedAt: Long,
    val expectedDeliveryDate: String? = null,
)
