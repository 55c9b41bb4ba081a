/*
 * Holds an order as the carrier sees it, with a local flag for unsynced changes, and works out the
 * allowed actions from ownership (mine) and status.
 */
package com.melrorio.carrier.data

import com.melrorio.carrier.data.api.OrderItemDto
import com.melrorio.carrier.data.api.OrderStatus
import com.melrorio.carrier.data.api.RecipientDto

data class CarrierOrder(
    val code: String,
    val status: OrderStatus,
    val totalCad: Double,
    val createdAt: String?,
    val assignedAt: String?,
    val deliveredAt: String?,
    val mine: Boolean,
    val recipient: RecipientDto?,
    val items: List<OrderItemDto>,
    val hasPendingSync: Boolean = false,
) {
    /**
     * The order must be unowned and Paid or Preparing; for example, mine=false with Preparing
     * gives true.
     */
    val canAccept: Boolean get() = !mine && (status == OrderStatus.Paid || status == OrderStatus.Preparing)
    val canStartDelivery: Boolean get() = mine && status == OrderStatus.Preparing
    /**
     * Preparing also qualifies, so a carrier may confirm without starting delivery first.
     */
    val canConfirm: Boolean get() = mine && (status == OrderStatus.OutForDelivery || status == OrderStatus.Preparing)
}
