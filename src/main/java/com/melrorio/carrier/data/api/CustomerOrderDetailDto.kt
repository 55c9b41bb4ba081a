/*
 * Carries one customer order's details for kotlinx.serialization decoding: CAD amounts, timestamp
 * strings, line items, recipient and payment.
 */
package com.melrorio.carrier.data.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing JSON key decodes to an empty string, zero, null or an
 * empty list instead of failing.
 */
@Serializable
data class CustomerOrderDetailDto(
    val code: String = "",
    val status: Int = 0,
    val subtotalCad: Double = 0.0,
    val deliveryFeeCad: Double = 0.0,
    val totalCad: Double = 0.0,
    val createdAt: String? = null,
    val paidAt: String? = null,
    val deliveredAt: String? = null,
    val items: List<CustomerOrderItemDto> = emptyList(),
    val recipient: CustomerOrderRecipientDto? = null,
    val payment: CustomerPaymentDto? = null
)
