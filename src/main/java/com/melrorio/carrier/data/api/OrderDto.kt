package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

// Pedido completo con receptor e items
@Serializable
data class OrderDto(
    val code: String,
    val status: Int,
    val totalCad: Double = 0.0,
    val createdAt: String? = null,
    val assignedAt: String? = null,
    val deliveredAt: String? = null,
    val expectedDeliveryDate: String? = null,
    val mine: Boolean = false,
    val recipient: RecipientDto? = null,
    val items: List<OrderItemDto> = emptyList()
)
